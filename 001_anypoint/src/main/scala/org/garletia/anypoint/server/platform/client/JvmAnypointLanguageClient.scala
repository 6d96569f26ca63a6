/*
 * Bridges project-configuration notifications to the lsp4j client: the Scala parameters are
 * rebuilt as nested Java maps and lists, which the projectChanges notification sends as JSON.
 */
package org.garletia.anypoint.server.platform.client

import org.eclipse.lsp4j.jsonrpc.services.JsonNotification
import org.eclipse.lsp4j.services.LanguageClient
import org.garletia.anypoint.server.scala.modules.configuration.{MissingDependencySuggestion, ProjectConfigurationParams}
import org.garletia.apb.project.client.scala.model.Gav
import org.garletia.lsp.feature.common.Position

import scala.jdk.CollectionConverters._

// JVM counterpart of the JavaScript AnypointLanguageClientAware
trait AnypointLanguageClientAware {
  def connectAnypoint(anypointLanguageClient: AnypointLanguageClient): Unit
}

/**
 * projectChanges is a JSON-RPC notification, so the editor sends no reply.
 */
trait AnypointLspClient extends LanguageClient {
  @JsonNotification("projectChanges")
  def projectChanges(params: java.util.Map[String, AnyRef]): Unit
}

/**
 * Sends projectChanges to the editor in the JSON shape of the JavaScript ClientProjectConfigurationParams; absent
 * uri and range are left out.
 */
class JvmAnypointLanguageClient(client: AnypointLspClient) extends AnypointLanguageClient {
  override def notifyChanges(params: ProjectConfigurationParams): Unit = client.projectChanges(toJson(params))

  /**
   * path comes from Gav itself; the tests expect g/lib/1 for group g, asset lib and version 1.
   */
  private def gav(g: Gav) = Map("groupId" -> g.groupId, "assetId" -> g.assetId, "version" -> g.version, "path" -> g.path()).asJava

  private def position(p: Position) = Map("line" -> p.line, "character" -> p.character).asJava

  /**
   * Every level is converted with asJava, so the result holds only Java maps, lists and plain
   * values.
   */
  def toJson(p: ProjectConfigurationParams): java.util.Map[String, AnyRef] =
    // Only MissingDependencySuggestion entries survive in suggestions, each with an empty textEdit
    // list; an absent error uri or range becomes null through orNull.
    Map[String, AnyRef](
      "mainPath" -> p.mainPath,
      "folder"   -> p.folder,
      "name"     -> p.name,
      "dependencies" -> p.dependencies.toSeq
        .map(d => Map[String, AnyRef]("file" -> d.file, "scope" -> d.scope, "name" -> d.name, "gav" -> gav(d.gav)).asJava)
        .asJava,
      "gav"               -> gav(p.gav),
      "descriptorVersion" -> p.descriptorVersion,
      "suggestions" -> p.suggestions
        .collect { case s: MissingDependencySuggestion => Map[String, AnyRef]("gav" -> gav(s.gav), "scope" -> s.scope, "textEdit" -> java.util.List.of()).asJava }
        .asJava,
      "errors" -> p.errors
        .map(e =>
          Map[String, AnyRef](
            "uri"     -> e.uri.orNull,
            "message" -> e.message,
            "range"   -> e.range.map(r => Map("start" -> position(r.start), "end" -> position(r.end)).asJava).orNull
          ).asJava)
        .asJava
    ).asJava
}
