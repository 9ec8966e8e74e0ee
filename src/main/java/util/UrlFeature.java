package util;

/**
 * URL features that the app's managed configuration can turn off.
 */
public enum UrlFeature {
    ExternalUrl,
    ApplyUrl
}
