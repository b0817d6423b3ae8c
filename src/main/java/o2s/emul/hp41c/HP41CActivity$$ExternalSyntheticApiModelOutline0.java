/*
 * Declares an empty final class in this package, with no members or behaviour.
 */
package o2s.emul.hp41c;

public final class HP41CActivity$$ExternalSyntheticApiModelOutline0 {
}
