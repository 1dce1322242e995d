package com.jalvotra.badmintoncourttraining.support.v4;

public final class R {
}
