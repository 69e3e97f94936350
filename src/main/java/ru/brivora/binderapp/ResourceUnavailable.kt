/*
 * Checked exception that carries only a message.
 */
package ru.brivora.binderapp

class ResourceUnavailable(message: String) : Exception(message)
