/*
 * Serves three custom requests about a project folder's descriptor: reading its text, listing its
 * dependencies, and building an edit that replaces it. Each request first maps the document uri to
 * the longest indexed folder that contains it. It then reads either through the editor
 * configuration's resource loaders or through the provider's index. The index is read only while
 * synchronized on it, so other threads can add folders meanwhile.
 */
package org.garletia.anypoint.server.scala.modules.configuration.modifier

import org.garletia.als.server.modules.request.{RequestHandler, RequestModule, RequestType}
import org.garletia.amfintegration.amfconfiguration.EditorConfiguration
import org.garletia.anypoint.server.features.descriptor.DependencyModel
import org.garletia.anypoint.server.features.descriptor.modify.DescriptorRequest
import org.garletia.anypoint.server.scala.modules.configuration.AnypointDependencyConfiguration
import org.garletia.anypoint.server.scala.workspace.APBProjectConfigurationProvider
import org.garletia.lsp.edit.{TextEdit, WorkspaceEdit}
import org.garletia.lsp.feature.common.{Position, Range, TextDocumentIdentifier}

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

/**
 * The three request types the handlers below are registered under and the server's custom service
 * asks for.
 */
object GetDescriptorRequestType      extends RequestType[TextDocumentIdentifier, String]
object GetDependencyModelRequestType extends RequestType[TextDocumentIdentifier, Seq[DependencyModel]]
object SetDescriptorRequestType      extends RequestType[DescriptorRequest, WorkspaceEdit]

/**
 * Reads and replaces the descriptor of the project folder that holds a document, and lists its dependencies. A
 * document outside every project folder fails the request.
 */
class DescriptorEditManager(provider: APBProjectConfigurationProvider, configuration: EditorConfiguration)
    extends RequestModule {

  private def folderOf(uri: String): Future[String] =
    provider.index.synchronized(provider.index.keys.toList)
      .filter(folder => uri.startsWith(folder + "/"))
      .maxByOption(_.length)
      .map(Future.successful)
      .getOrElse(Future.failed(new Exception(s"$uri is in no project folder")))

  /**
   * The first loader that accepts the descriptor path fetches it; when no loader accepts it, the
   * future fails.
   */
  private def descriptorText(folder: String): Future[String] = {
    val uri = provider.descriptorPath(folder)
    configuration.resourceLoaders
      .find(_.accepts(uri))
      .map(_.fetch(uri).map(_.toString))
      .getOrElse(Future.failed(new Exception(s"$uri can't be read")))
  }

  /**
   * The index holds a future per folder; only a Left configuration yields dependencies, design
   * first, then extension, then profile, while Right gives Nil.
   */
  private def dependencies(folder: String): Future[Seq[DependencyModel]] = provider.index.synchronized(provider.index(folder)).map {
    case Left(c) =>
      (c.designDependencies() ++ c.extensionDependencies() ++ c.profileDependencies())
        .map(AnypointDependencyConfiguration(_))
        .map(d => DependencyModel(d.gav.groupId, d.gav.assetId, d.gav.version, d.scope))
    case Right(_) => Nil
  }

  // the edit replaces the whole text of the descriptor
  private def replaceDescriptor(folder: String, descriptor: String): Future[WorkspaceEdit] =
    // The split limit of -1 keeps trailing empty strings, so "a\nbc\n" gives three lines and the
    // range ends at (2,0), while "a\nbc" ends at (1,2).
    descriptorText(folder).map { old =>
      val lines = old.split("\n", -1)
      val range = Range(Position(0, 0), Position(lines.length - 1, lines.last.length))
      WorkspaceEdit(Map(provider.descriptorPath(folder) -> Seq(TextEdit(range, descriptor))))
    }

  /**
   * Wraps a function as the handler of the given type.
   */
  private def handler[P, R](t: RequestType[P, R])(f: P => Future[R]): RequestHandler[P, R] = new RequestHandler[P, R] {
    override def `type`: RequestType[P, R]      = t
    override def apply(params: P): Future[R] = f(params)
  }

  /**
   * Each handler starts with folderOf, so a document outside every project folder fails before
   * anything is read.
   */
  override def getRequestHandlers: Seq[RequestHandler[_, _]] = Seq(
    handler(GetDescriptorRequestType)(p => folderOf(p.uri).flatMap(descriptorText)),
    handler(GetDependencyModelRequestType)(p => folderOf(p.uri).flatMap(dependencies)),
    handler(SetDescriptorRequestType)(r => folderOf(r.uri).flatMap(replaceDescriptor(_, r.descriptor)))
  )
}
