package org.brivefen.utils.lock;

/**
 * Marks the fields that are meant to sit on their own cache line; the JDK's own annotation is not
 * open to classes outside it, so this one only documents the intent.
 */
@interface Contended {
}
