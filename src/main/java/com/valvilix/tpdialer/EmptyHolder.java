/*
 * A public final class with no fields, methods or nested types.
 */
package com.valvilix.tpdialer;

public final class EmptyHolder {

}
