/*
 * Supplies language-server project configurations for workspace folders by reading each folder's
 * APB descriptor, building a project from it, and caching the build's future per normalized folder
 * path. getProjectConfig checks the index first; on a miss it finds a resource loader that accepts
 * the descriptor URI, fetches the descriptor and passes its content to handleDescriptor, which
 * builds the project and stores the future. Results are an Either: Left holds a built
 * ProjectConfiguration, Right a NoneProjectConfiguration for a failed fetch or build.
 * getProjectInfo needs withContainer to have been called first, or its future fails inside
 * buildState; the resulting APBProjectConfigurationState exposes the built project's dialects,
 * profiles, errors and AMF setup.
 */
package org.garletia.anypoint.server.scala.workspace

import amf.aml.client.scala.model.document.Dialect
import amf.apicontract.client.scala.AMFConfiguration
import amf.core.client.scala.AMFParseResult
import amf.core.client.scala.config.UnitCache
import amf.core.client.scala.model.document.Module
import amf.core.client.scala.resource.ResourceLoader
import amf.core.internal.unsafe.PlatformSecrets
import org.garletia.als.configuration.{MaxSizeCounter, ProjectConfiguration => ALSProjectConfiguration}
import org.garletia.als.logger.Logger
import org.garletia.als.server.modules.workspace.MainFileTree
import org.garletia.als.server.textsync.TextDocumentContainer
import org.garletia.als.server.workspace.ProjectConfigurationProvider
import org.garletia.amfintegration.ValidationProfile
import org.garletia.amfintegration.amfconfiguration.{EmptyProjectConfigurationState, ProjectConfigurationState}
import org.garletia.amfintegration.AmfImplicits._
import org.garletia.anypoint.server.platform.DependencyFetcherHelper
import org.garletia.apb.project.client.scala._
import org.garletia.apb.project.client.scala.dependency.APBMutableUnitCacheBuilder
import org.garletia.apb.project.client.scala.environment.DependencyFetcher
import org.garletia.apb.project.internal.parser.APBEnv

import scala.collection.mutable
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

class APBProjectConfigurationProvider(dependencyFetcher: DependencyFetcher,
                                      resourceLoader: Seq[ResourceLoader],
                                      val cachePath: Option[String],
                                      maxSize: Option[Int])
    extends ProjectConfigurationProvider
    with PlatformSecrets {
  /**
   * Holds builds that are still running as well as finished ones, keyed by normalizePath(folder);
   * every read and write locks the map itself.
   */
  val index: mutable.Map[String, Future[ProjectConfigurationType]] = mutable.Map()

  /**
   * Stays None until withContainer runs; a Left build then makes buildState throw
   * AnypointInitializationException, failing the mapped future.
   */
  private var container: Option[TextDocumentContainer] = None

  def withContainer(c: TextDocumentContainer): Unit = container = Some(c)

  /**
   * Adds a slash only when needed: both "ws/p" and "ws/p/" give "ws/p/" followed by the descriptor
   * file name.
   */
  def descriptorPath(folder: String): String =
    if (folder.endsWith("/")) folder + APBEnv.descriptorFileName
    else folder + "/" + APBEnv.descriptorFileName

  def getProjectConfig(folder: String): Option[Future[ProjectConfigurationType]] = {
    val normalizedPath = normalizePath(folder)
    val maybeBuilder   = index.synchronized(index.get(normalizedPath))
    maybeBuilder match {
      case None =>
        // The raw folder is passed on; handleDescriptor normalizes it again when storing the
        // build.
        alternativeProjectConfig(folder)
      case _ => maybeBuilder
    }
  }

  private def alternativeProjectConfig(folder: String): Option[Future[ProjectConfigurationType]] = {
    val uri = descriptorPath(folder)
    // The first loader accepting the URI is used; with none, None is returned and nothing is
    // cached, so the next call tries again.
    resourceLoader.find(_.accepts(uri)) match {
      case Some(rl) =>
        val f = rl
          .fetch(uri)
          .flatMap(c => handleDescriptor(folder, c.toString))
          .recoverWith { case _ => Future.successful(Right(NoneProjectConfiguration(folder))) }
        Some(f)
      case _ => None
    }
  }

  /**
   * Profiles come only from a Left build; a Right result or a folder with no descriptor loader
   * both yield an empty list.
   */
  override def getProfiles(folder: String): Future[List[ValidationProfile]] =
    getProjectConfig(folder) match {
      case Some(config) =>
        config.map {
          case Left(c) =>
            getValidationProfiles(c).toList

          case Right(_) => List.empty
        }
      case _ => Future.successful(List.empty)
    }

  /**
   * Each profile dependency becomes a ValidationProfile; missing raw text becomes "" and a profile
   * with no matching dialect gets an empty Dialect().
   */
  private def getValidationProfiles(c: ProjectConfiguration): Seq[ValidationProfile] = {
    c.profileDependencies
      .map { vd =>
        ValidationProfile(vd.location,
                          vd.profile.raw.getOrElse(""),
                          vd.profile,
                          c.getDialectFor(vd.profile).getOrElse(Dialect()))
      }
  }

  def handleDescriptor(folder: String, content: String): Future[ProjectConfigurationType] = {
    val wrappedDependencyFetcher =
      // With maxSize set, dependency fetches go through a MaxSizeCounter(ms) wrapper; otherwise
      // the fetcher is used unchanged.
      maxSize.map(ms => DependencyFetcherHelper.wrapFetcher(dependencyFetcher, MaxSizeCounter(ms))) getOrElse
        dependencyFetcher
    val builder = ProjectBuilder(wrappedDependencyFetcher, resourceLoader.toList, APBMutableUnitCacheBuilder)
    val project: Future[ProjectConfigurationType] = builder
      .buildFromContent(content, None)
      .map { l =>
        Logger.debug("Performance-log: Before iterate project deps============",
                     "APBProjectConfigurationProvider",
                     "handleDescriptor")
        l.designDependencies.foreach(
          dd =>
            Logger.debug(s"Performance-log: Flat refs dd: ${dd.baseUnit.id} number: ${dd.baseUnit.flatRefs.size}",
                         "APBProjectConfigurationProvider",
                         "handleDescriptor"))

        Logger.debug("Performance-log: After iterate project deps============",
                     "APBProjectConfigurationProvider",
                     "handleDescriptor")
        Left(l)
      }
      .recoverWith {
        // Only Exception is recovered; any other throwable leaves a failed future, and that failed
        // future is still stored in the index.
        case e: Exception =>
          Logger.error(e.getMessage, "APBProjectConfigurationProvider", "handleDescriptor")
          Future.successful(Right(NoneProjectConfiguration(folder)))
      }

    // The future is stored before it completes, so later lookups for the same folder share one
    // build instead of starting another. The key is normalized, so "a/b" and "a/b/" hit the same
    // entry. Pool threads store builds while others read, so each access holds the map's lock.
    index.synchronized(index.update(normalizePath(folder), project))
    project
  }

  /**
   * Strips one trailing slash only: "a/b/" gives "a/b", while "a/b//" gives "a/b/".
   */
  private def normalizePath(folder: String): String =
    if (folder.endsWith("/")) folder.substring(0, folder.lastIndexOf("/")) else folder

  override def afterNewTree(folder: String, tree: MainFileTree): Future[Unit] = Future.unit

  /**
   * A folder without a descriptor loader gets a fresh empty state carrying its folder.
   */
  override def newProjectConfiguration(
      projectConfiguration: ALSProjectConfiguration): Future[ProjectConfigurationState] =
    getProjectInfo(projectConfiguration.folder).getOrElse(
      Future.successful(new EmptyProjectConfigurationState(projectConfiguration.folder)))

  private def buildState(pc: ProjectConfiguration, folder: String): APBProjectConfigurationState =
    container match {
      case Some(value) => new APBProjectConfigurationState(pc, folder, value)
      case None        => throw AnypointInitializationException()
    }

  override def getProjectInfo(folder: String): Option[Future[ProjectConfigurationState]] =
    getProjectConfig(folder) match {
      case Some(b) =>
        Some {
          b.map {
            case Left(l)  => buildState(l, folder)
            // The shared EmptyProjectConfigurationState is returned here, not a per-folder
            // instance as in newProjectConfiguration.
            case Right(_) => EmptyProjectConfigurationState
          }
        }
      case _ => None
    }

  override def getMainFile(folder: String): Option[Future[String]] =
    getProjectConfig(folder) match {
      case Some(b) =>
        Some {
          b.map {
            case Left(l)  => l.mainFile
            // A failed build reports "" as the main file rather than None.
            case Right(_) => ""
          }
        }
      case _ => None
    }
}

/**
 * Wraps one built project for one folder; the vals below are computed once at construction from
 * projectConfiguration.
 */
class APBProjectConfigurationState(val projectConfiguration: ProjectConfiguration,
                                   val folder: String,
                                   val container: TextDocumentContainer)
    extends ProjectConfigurationState {

  /**
   * Searches the extension dependencies' companion modules (second element of each pair) and
   * returns the first whose references include the dialect's id, or None.
   */
  override def getCompanionForDialect(d: Dialect): Future[Option[Module]] = Future.successful {
    projectConfiguration.extensionDependencies
      .map(_.companionLib.map(_._2))
      .find(m => m.exists(m => m.references.map(_.id).contains(d.id)))
      .flatten
  }

  def descriptorPath(folder: String): String =
    if (folder.endsWith("/")) folder + APBEnv.descriptorFileName
    else folder + "/" + APBEnv.descriptorFileName

  /**
   * Listeners are added to the incoming configuration first, the project's dependency setup is
   * applied to that result, and the container's resource loader is added last.
   */
  override def customSetUp(amfConfiguration: AMFConfiguration): AMFConfiguration = {
    projectConfiguration
      .dependenciesConfig(
        projectConfiguration.getListeners.foldLeft(amfConfiguration)((acc, curr) => acc.withEventListener(curr)))
      .withResourceLoader(container.getResourceLoader)
  }

  override val extensions: Seq[Dialect] = projectConfiguration.extensionDependencies.map(_.dialect)

  override val profiles: Seq[ValidationProfile] = getValidationProfiles(projectConfiguration)

  /**
   * Directories, profiles and dependencies are the locations of the design, profile and extension
   * dependencies; files is always empty.
   */
  override val config: ALSProjectConfiguration = alsProjectConfiguration

  override val results: Seq[AMFParseResult] = Nil

  override val resourceLoaders: Seq[ResourceLoader] = Seq(projectConfiguration.mainLoader)

  override val projectErrors: Seq[amf.core.client.scala.validation.AMFValidationResult] =
    // Descriptor-level errors, relocated to the descriptor file, come before the tree errors.
    fixProjectErrorLocation ++ projectConfiguration.errors.treeErrors

  override val rootProjectConfiguration: AMFConfiguration = projectConfiguration.classifierConfig

  override def getProjectConfig: AMFConfiguration = rootProjectConfiguration

  // project errors are reported on the descriptor file of the folder
  private def fixProjectErrorLocation: List[amf.core.client.scala.validation.AMFValidationResult] =
    // Each result is copied unchanged except its location, which becomes descriptorPath(folder).
    projectConfiguration.errors.projectErrors.map(v =>
      amf.core.client.scala.validation.AMFValidationResult(v.message,
                                                           v.severityLevel,
                                                           v.targetNode,
                                                           v.targetProperty,
                                                           v.validationId,
                                                           v.position,
                                                           Some(descriptorPath(folder)),
                                                           v.source))

  /**
   * A def, so each call reads the project's unitsCache again instead of a value fixed at
   * construction.
   */
  override def cache: UnitCache = projectConfiguration.unitsCache

  private def getValidationProfiles(c: ProjectConfiguration): Seq[ValidationProfile] = {
    c.profileDependencies
      .map { vd =>
        ValidationProfile(vd.location,
                          vd.profile.raw.getOrElse(""),
                          vd.profile,
                          c.getDialectFor(vd.profile).getOrElse(Dialect()))
      }
  }

  private def alsProjectConfiguration: ALSProjectConfiguration = {
    new ALSProjectConfiguration(
      folder = folder,
      mainFile = Some(projectConfiguration.mainFile),
      directories = projectConfiguration.designDependencies.map(_.location).toSet,
      profiles = projectConfiguration.profileDependencies.map(_.location).toSet,
      dependencies = projectConfiguration.extensionDependencies.map(_.location).toSet,
      files = Set.empty
    )
  }
}
