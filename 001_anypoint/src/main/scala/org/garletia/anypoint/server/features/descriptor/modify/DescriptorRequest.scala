package org.garletia.anypoint.server.features.descriptor.modify

/**
 * uri: a document of the workspace folder whose exchange.json gets descriptor as its new text.
 */
case class DescriptorRequest(uri: String, descriptor: String)
