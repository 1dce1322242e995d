package com.jalvotra.badmintoncourttraining.support.fragment;

public final class R {
}
