package com.jalvotra.badmintoncourttraining.support.coreui;

public final class R {
}
