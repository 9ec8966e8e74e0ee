package com.ralrerix.android.utils.logging;

/**
 * Features that logging can be tagged with.
 */
public enum MSTRLogFeature {
    MobileConfiguration,
    RSDExecution
}
