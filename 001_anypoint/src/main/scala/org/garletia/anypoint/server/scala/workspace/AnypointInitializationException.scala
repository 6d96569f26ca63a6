/*
 * Exception with no fields and a fixed message reporting an unexpected TextDocumentContainer
 * during initialization.
 */
package org.garletia.anypoint.server.scala.workspace

case class AnypointInitializationException()
    extends Exception("Initialization error, TextDocumentContainer not as expected")
