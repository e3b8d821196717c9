package com.dalralin.util.safe;

/**
 * Marks the types that make up a licence (key file, entries, features, settings).
 */
public interface Activatable {
}
