/*
 * Exception carrying only a message, for failures reported by map bundle code.
 */
package com.pelvirel.renvelor.model.map

class MapBundleException(msg: String) : Exception(msg)
