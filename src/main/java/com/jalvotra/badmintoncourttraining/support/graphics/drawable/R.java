package com.jalvotra.badmintoncourttraining.support.graphics.drawable;

public final class R {
}
