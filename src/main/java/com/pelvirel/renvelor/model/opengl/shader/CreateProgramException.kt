/*
 * Exception carrying only a message, for failures reported while creating programs.
 */
package com.pelvirel.renvelor.model.opengl.shader

class CreateProgramException(message: String) : Exception(message)
