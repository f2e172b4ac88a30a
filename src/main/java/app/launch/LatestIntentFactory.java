/*
 * Inherits MainActivityIntentFactory unchanged and, being final, cannot be subclassed further.
 */
package app.launch;

final class LatestIntentFactory extends MainActivityIntentFactory {
}
