package com.jalvotra.badmintoncourttraining.support.coreutils;

public final class R {
}
