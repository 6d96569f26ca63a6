/*
 * One dependency of a project descriptor, as returned to the editor.
 */
package org.garletia.anypoint.server.features.descriptor

case class DependencyModel(groupId: String, assetId: String, version: String, scope: String)
