package com.jalvotra.badmintoncourttraining.support.mediacompat;

public final class R {
}
