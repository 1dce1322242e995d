package com.jalvotra.badmintoncourttraining.support.compat;

public final class R {
}
