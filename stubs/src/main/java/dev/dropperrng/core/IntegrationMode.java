// Stand-in for DropperRNG's IntegrationMode (not DropperRNG): api moves levels, preview only shows the result.
package dev.dropperrng.core;

public enum IntegrationMode { API, PREVIEW }
