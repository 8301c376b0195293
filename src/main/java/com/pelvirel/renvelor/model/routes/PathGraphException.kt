/*
 * Route graph exception whose detail field holds the same text as message.
 */
package com.pelvirel.renvelor.model.routes

class PathGraphException(msg: String) : Exception(msg) {

    val detail: String = msg
}
