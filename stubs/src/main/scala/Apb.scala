// Stand-in for the project builder and the asset repository client: reads an exchange.json descriptor, fetches each
// dependency through the DependencyFetcher (its own exchange.json and main file, read under
// exchange_modules/<groupId>/<assetId>/<version>/) and reports fetch errors, a missing main and extensions that a
// dependency uses but the project does not list. Nothing of a dependency is parsed beyond its descriptor.
package org.garletia.apb.project.internal {
  package parser {
    object APBEnv {
      val descriptorFileName = "exchange.json"
      val dependenciesFolder = "exchange_modules"
    }
  }

  package validations {
    object ProjectValidations {
      object SuggestedExtensionDependency {
        val id = "suggested-extension-dependency"
      }
      val DependencyNotFetched = "dependency-not-fetched"
      val MissingMainFile      = "missing-main-file"
    }
  }
}

package org.garletia.apb.project.client.scala {
  import amf.apicontract.client.scala.AMFConfiguration
  import amf.aml.client.scala.model.document.{Dialect, DialectInstance}
  import amf.core.client.common.validation.SeverityLevels
  import amf.core.client.scala.config.{AMFEventListener, UnitCache}
  import amf.core.client.scala.model.document.{BaseUnit, Module}
  import amf.core.client.scala.resource.{Content, ResourceLoader}
  import amf.core.client.scala.validation.AMFValidationResult
  import org.garletia.apb.project.client.scala.dependency._
  import org.garletia.apb.project.client.scala.environment.DependencyFetcher
  import org.garletia.apb.project.client.scala.model.{DependencyScope, Gav, ProjectDescriptor}
  import org.garletia.apb.project.internal.parser.APBEnv
  import org.garletia.apb.project.internal.validations.ProjectValidations._

  import scala.concurrent.ExecutionContext.Implicits.global
  import scala.concurrent.Future
  import scala.util.{Failure, Success, Try}

  package model {
    case class Gav(groupId: String, assetId: String, version: String) {
      def path(): String = s"$groupId/$assetId/$version"
    }

    sealed abstract class DependencyScope(val scope: String)
    object DependencyScope {
      case object Design     extends DependencyScope("design")
      case object Extension  extends DependencyScope("extension")
      case object Validation extends DependencyScope("validation")

      def apply(scope: String): DependencyScope =
        Seq(Design, Extension, Validation).find(_.scope == scope).getOrElse(throw new Exception(s"Unknown scope $scope"))
    }

    case class ProjectDescriptor(main: String,
                                 name: String,
                                 groupId: String,
                                 assetId: String,
                                 version: String,
                                 descriptorVersion: String,
                                 dependencies: Seq[(Gav, DependencyScope)]) {
      def gav(): Gav = Gav(groupId, assetId, version)
    }

    object ProjectDescriptor {
      // fails on invalid JSON or a value of the wrong type
      def apply(text: String): ProjectDescriptor = {
        val json               = ujson.read(text).obj
        def field(key: String) = json.get(key).map(_.str).getOrElse("")
        val dependencies = json.get("dependencies").map(_.arr.toSeq).getOrElse(Nil).map { d =>
          (Gav(d("groupId").str, d("assetId").str, d("version").str),
           d.obj.get("scope").map(s => DependencyScope(s.str)).getOrElse(DependencyScope.Design))
        }
        ProjectDescriptor(field("main"), field("name"), field("groupId"), field("assetId"), field("version"),
                          field("descriptorVersion"), dependencies)
      }
    }
  }

  package environment {
    trait DependencyFetcher {
      def accepts(groupId: String, assetId: String, version: String): Boolean
      def fetch(groupId: String, assetId: String, version: String): ResourceLoader
    }
  }

  package dependency {
    sealed trait ParsedDependency {
      def descriptor: ProjectDescriptor
      def location: String
    }
    case class DesignDependency(descriptor: ProjectDescriptor, location: String, baseUnit: BaseUnit)
        extends ParsedDependency
    case class ExtensionDependency(descriptor: ProjectDescriptor,
                                   location: String,
                                   dialect: Dialect,
                                   companionLib: Option[(String, Module)] = None)
        extends ParsedDependency
    case class ProfileDependency(descriptor: ProjectDescriptor, location: String, profile: DialectInstance)
        extends ParsedDependency

    // a dependency that providedBy uses and the project does not list
    case class ProvidedDependency(gav: Gav, scope: DependencyScope, providedBy: Gav)

    case class MutableUnitCache(units: Map[String, BaseUnit]) extends UnitCache

    trait UnitCacheBuilder {
      def build(units: Seq[BaseUnit]): UnitCache
    }
    object APBMutableUnitCacheBuilder extends UnitCacheBuilder {
      override def build(units: Seq[BaseUnit]): UnitCache = MutableUnitCache(units.map(u => u.id -> u).toMap)
    }
  }

  case class ProjectErrors(projectErrors: List[AMFValidationResult], treeErrors: List[AMFValidationResult] = Nil)

  case class ProjectConfiguration(descriptor: ProjectDescriptor,
                                  dependencies: Seq[ParsedDependency],
                                  errors: ProjectErrors,
                                  mainLoader: ResourceLoader,
                                  dependencyLoaders: Seq[ResourceLoader],
                                  unitsCache: UnitCache) {
    def mainFile: String                                  = descriptor.main
    def designDependencies(): Seq[DesignDependency]       = dependencies.collect { case d: DesignDependency => d }
    def extensionDependencies(): Seq[ExtensionDependency] = dependencies.collect { case d: ExtensionDependency => d }
    def profileDependencies(): Seq[ProfileDependency]     = dependencies.collect { case d: ProfileDependency => d }
    def getListeners: Seq[AMFEventListener]               = Nil

    def getDialectFor(profile: DialectInstance): Option[Dialect] =
      extensionDependencies().map(_.dialect).find(d => profile.references.exists(_.id == d.id))

    def dependenciesConfig(c: AMFConfiguration): AMFConfiguration = dependencyLoaders.foldLeft(c)(_ withResourceLoader _)
    def classifierConfig: AMFConfiguration                        = dependenciesConfig(AMFConfiguration(Seq(mainLoader)))
  }

  case class ProjectBuilder(fetcher: DependencyFetcher, loaders: List[ResourceLoader], cacheBuilder: UnitCacheBuilder) {
    private val mainLoader = new ResourceLoader {
      override def accepts(resource: String): Boolean = loaders.exists(_.accepts(resource))
      override def fetch(resource: String): Future[Content] =
        loaders.find(_.accepts(resource)).map(_.fetch(resource)).getOrElse(Future.failed(new Exception(resource)))
    }

    def buildFromContent(content: String, folder: Option[String]): Future[ProjectConfiguration] =
      Future(ProjectDescriptor(content)).flatMap { descriptor =>
        Future
          .sequence(descriptor.dependencies.map { case (gav, scope) => fetchDependency(gav, scope).transform(Success(_)) })
          .map { results =>
            val fetched = results.collect { case Success(d) => d }
            val listed  = descriptor.dependencies.map(_._1).toSet
            val missingMain =
              if (descriptor.main.isEmpty) List(violation("The descriptor has no main file", MissingMainFile, None))
              else Nil
            val notFetched = results.zip(descriptor.dependencies).collect {
              case (Failure(e), (gav, _)) =>
                violation(s"Dependency ${gav.path()} could not be fetched: ${e.getMessage}", DependencyNotFetched, gav)
            }
            val suggestions = for {
              (d, _)                           <- fetched
              (gav, DependencyScope.Extension) <- d.descriptor.dependencies if !listed(gav)
            } yield AMFValidationResult(s"${d.descriptor.gav().path()} uses extension ${gav.path()}",
                                        SeverityLevels.WARNING, "", None, SuggestedExtensionDependency.id, None, None,
                                        ProvidedDependency(gav, DependencyScope.Extension, d.descriptor.gav()))
            ProjectConfiguration(descriptor, fetched.map(_._1),
                                 ProjectErrors(missingMain ++ notFetched ++ suggestions.distinct), mainLoader,
                                 fetched.map(_._2), cacheBuilder.build(fetched.collect { case (d: DesignDependency, _) => d.baseUnit }))
          }
      }

    private def violation(message: String, id: String, source: Any) =
      AMFValidationResult(message, SeverityLevels.VIOLATION, "", None, id, None, None, source)

    private def fetchDependency(gav: Gav, scope: DependencyScope): Future[(ParsedDependency, ResourceLoader)] =
      if (!fetcher.accepts(gav.groupId, gav.assetId, gav.version)) Future.failed(new Exception("no repository serves it"))
      else {
        val base = s"${APBEnv.dependenciesFolder}/${gav.path()}/"
        Future.fromTry(Try(fetcher.fetch(gav.groupId, gav.assetId, gav.version))).flatMap { loader =>
          for {
            descriptor <- loader.fetch(base + APBEnv.descriptorFileName).map(c => ProjectDescriptor(c.stream))
            location = base + descriptor.main
            text <- loader.fetch(location).map(_.stream)
          } yield {
            val dependency = scope match {
              case DependencyScope.Design     => DesignDependency(descriptor, location, Module(location))
              case DependencyScope.Extension  => ExtensionDependency(descriptor, location, Dialect(location))
              case DependencyScope.Validation => ProfileDependency(descriptor, location, DialectInstance(location, Some(text)))
            }
            (dependency, loader)
          }
        }
      }
  }
}

package org.garletia.apb.repository.client {
  import org.garletia.apb.project.client.scala.model.Gav

  import _root_.scala.concurrent.Future

  package common.exchange {
    class ExchangeRequestPayload(gav: Gav, classifier: String, packaging: String) {
      def gav(): Gav            = gav
      def classifier(): String  = classifier
      def packaging(): String   = packaging
    }
    case class ExchangeRequestData(payload: ExchangeRequestPayload)
    case class ExchangeMetadataResponse(updatedDate: String, packaging: String, classifier: String)
    case class ExchangeAssetResponse(metadata: ExchangeMetadataResponse, content: Array[Byte])
  }

  package scala.exchange {
    import org.garletia.apb.repository.client.common.exchange._

    trait ExchangeClient {
      def getMetadata(data: ExchangeRequestData): Future[ExchangeMetadataResponse]
      def getAsset(data: ExchangeRequestData): Future[ExchangeAssetResponse]
    }
  }
}
