// Stand-in for the common and LSP layers of the language-server framework this program extends: positions, LSP
// model types, module and client contracts, the logger (stderr, never stdout, or the client logger it is given),
// directory resolvers, URI helpers and path tweaks.
package org.garletia.common.client.lexical {
  case class Position(line: Int, column: Int)
  case class PositionRange(start: Position, end: Position)
}

package org.garletia.lsp {
  import scala.concurrent.Future

  trait ConfigType[C, O]

  trait InitializableModule[C, O] {
    val `type`: ConfigType[C, O]
    def applyConfig(config: Option[C]): O
    def initialize(): Future[Unit]
  }

  package feature.common {
    case class Position(line: Int, character: Int)
    case class Range(start: Position, end: Position)
    case class TextDocumentIdentifier(uri: String)
  }

  package edit {
    import org.garletia.lsp.feature.common.Range

    case class TextEdit(range: Range, newText: String)
    case class WorkspaceEdit(changes: Map[String, Seq[TextEdit]])
  }

  package feature.telemetry {
    object MessageTypes {
      val BEGIN_GET_METADATA = "BEGIN_GET_METADATA"
      val END_GET_METADATA   = "END_GET_METADATA"
      val BEGIN_GET_ASSET    = "BEGIN_GET_ASSET"
      val END_GET_ASSET      = "END_GET_ASSET"
    }
  }

  package client {
    trait LspLanguageClient
    trait LspLanguageClientAware {
      def connect(client: LspLanguageClient): Unit
    }
  }

  package textsync {
    trait DependencyConfigurationLike {
      def file: String
      def scope: String
    }
  }
}

package org.garletia.als.logger {
  import scala.concurrent.ExecutionContext.Implicits.global
  import scala.concurrent.Future

  trait Logger {
    def log(message: String, severity: String, component: String, subComponent: String): Unit
  }

  object Logger {
    private var delegate: Option[Logger] = None

    def withLogger(logger: Logger): Unit = delegate = Some(logger)

    private def log(message: String, severity: String, component: String, subComponent: String): Unit =
      delegate match {
        case Some(l) => l.log(message, severity, component, subComponent)
        case None    => System.err.println(s"[$severity] $component.$subComponent: $message")
      }

    def debug(message: String, component: String, subComponent: String): Unit   = log(message, "DEBUG", component, subComponent)
    def warning(message: String, component: String, subComponent: String): Unit = log(message, "WARNING", component, subComponent)
    def error(message: String, component: String, subComponent: String): Unit   = log(message, "ERROR", component, subComponent)

    def timeProcess[T](message: String, begin: String, end: String, component: String, uri: String)(
        code: => Future[T]): Future[T] = {
      val start = System.currentTimeMillis()
      debug(s"$message: $begin $uri", component, "timeProcess")
      val result = code
      result.onComplete(_ => debug(s"$end $uri in ${System.currentTimeMillis() - start} ms", component, "timeProcess"))
      result
    }
  }
}

package org.garletia.als.common {
  import amf.core.internal.unsafe.Platform

  import scala.concurrent.Future

  trait DirectoryResolver {
    def exists(path: String): Future[Boolean]
    def readDir(path: String): Future[Seq[String]]
    def isDirectory(path: String): Future[Boolean]
  }

  object URIImplicits {
    implicit class StringUriImplicits(s: String) {
      // absolute OS paths become file URIs; URIs and relative paths stay as they are
      def toAmfUri(platform: Platform): String = if (s.startsWith("/")) "file://" + s else s
    }
  }
}

package org.garletia.exceptions {
  trait PathTweaker {
    def tweak(s: String): String
    def untweak(s: String): String
  }

  object PathTweaks {
    private var tweaker: Option[PathTweaker] = None

    def setPathTweaker(t: PathTweaker): Unit = tweaker = Some(t)
    def tweak(s: String): String             = tweaker.map(_.tweak(s)).getOrElse(s)
    def untweak(s: String): String           = tweaker.map(_.untweak(s)).getOrElse(s)
  }
}
