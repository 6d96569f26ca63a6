// Stand-in for the AMF API modeling framework (a whole parsing engine, not rebuilt here): the plain types the
// program names, file loading through the platform, and validation results. Nothing here parses an API spec.
package amf.core.client.scala.resource {
  import scala.concurrent.Future

  class Content(val stream: String, val url: String) {
    override def toString: String = stream
  }

  trait ResourceLoader {
    def fetch(resource: String): Future[Content]
    def accepts(resource: String): Boolean
  }
}

package amf.core.client.scala.model.document {
  trait BaseUnit {
    def id: String
    def references: Seq[BaseUnit]
  }
  case class Module(id: String, references: Seq[BaseUnit] = Nil) extends BaseUnit
}

package amf.aml.client.scala.model.document {
  import amf.core.client.scala.model.document.BaseUnit

  case class Dialect(id: String = "", references: Seq[BaseUnit] = Nil) extends BaseUnit
  case class DialectInstance(id: String, raw: Option[String], references: Seq[BaseUnit] = Nil) extends BaseUnit
}

package amf.core.client.scala {
  /**
   * Holds no parsed unit or validation results here, unlike AMF, where a parse result carries
   * both.
   */
  class AMFParseResult

  package config {
    /**
     * Declares no lookup here, unlike AMF's UnitCache, which requires a fetch by URL, so no cache
     * built on this trait can serve a unit.
     */
    trait UnitCache
    trait AMFEventListener
  }

  package validation {
    import org.garletia.common.client.lexical.PositionRange

    case class LexicalInformation(range: PositionRange)
    case class AMFValidationResult(message: String,
                                   severityLevel: String,
                                   targetNode: String,
                                   targetProperty: Option[String],
                                   validationId: String,
                                   position: Option[LexicalInformation],
                                   location: Option[String],
                                   source: Any)
  }
}

package amf.core.client.common.validation {
  object SeverityLevels {
    val VIOLATION = "Violation"
    val WARNING   = "Warning"
  }
}

package amf.apicontract.client.scala {
  import amf.core.client.scala.config.AMFEventListener
  import amf.core.client.scala.resource.ResourceLoader

  case class AMFConfiguration(resourceLoaders: Seq[ResourceLoader] = Nil, listeners: Seq[AMFEventListener] = Nil) {
    def withEventListener(l: AMFEventListener): AMFConfiguration = copy(listeners = listeners :+ l)
    def withResourceLoader(rl: ResourceLoader): AMFConfiguration = copy(resourceLoaders = rl +: resourceLoaders)
  }
}

package amf.core.internal.unsafe {
  import amf.core.client.scala.resource.ResourceLoader

  trait Platform {
    // loaders of the platform's file system (file: URIs and plain paths)
    def loaders(): Seq[ResourceLoader]
  }

  trait PlatformSecrets {
    val platform: Platform = CurrentPlatform
  }
}

package amf.core.client.scala.plugin {
  trait AMFPlugin
}

package amf.custom.validation.client {
  package scala {
    trait BaseProfileValidatorBuilder
    trait CustomValidator
  }
  object ProfileValidatorWebBuilder extends scala.BaseProfileValidatorBuilder
  package platform {
    trait CustomValidator extends amf.custom.validation.client.scala.CustomValidator
  }
}

package amf.custom.validation.internal.convert {
  import amf.custom.validation.client.{platform, scala}

  object AmfCustomValidatorClientConverters {
    object CustomValidatorConverter {
      def asInternal(v: platform.CustomValidator): scala.CustomValidator = v
    }
  }
}
