/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.valvilix.tpdialer;

class EmptyPlaceholder {
}
