/*
 * Package-private class with no fields or methods.
 */
package com.gardenor.textviewer;

class EmptyHolder {
}
