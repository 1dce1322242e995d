package com.jalvotra.badmintoncourttraining.support.graphics.drawable.animated;

public final class R {
}
