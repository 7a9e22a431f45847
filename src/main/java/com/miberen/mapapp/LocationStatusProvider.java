/*
 * Supplies a provider name, version and unit, a count, per-index thresholds and status codes, and
 * formatted values.
 */
package com.miberen.mapapp;

public interface LocationStatusProvider {
    int getCount();

    String getProviderName();

    String getVersion();

    String getUnit();

    String formatValue(long first, long second, int mode);

    int getThreshold(int i);

    int getStatusCode(int i);
}
