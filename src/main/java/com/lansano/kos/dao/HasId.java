package com.lansano.kos.dao;

/**
 * Implemented by entities and list items that expose a key.
 */
public interface HasId<T> {

    /**
     * Entities in this package return their Long id, which can be null.
     */
    T getId();

}
