/*
 * Exception carrying only a message, for failures reported by route edge code.
 */
package com.pelvirel.renvelor.model.routes

class EdgeException(msg: String) : Exception(msg)
