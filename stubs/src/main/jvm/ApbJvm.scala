// Stand-in for the JVM side of the project builder and the asset repository client: the file-system cache that
// downloads an asset zip once through the ExchangeClient into <cachePath>/<groupId>/<assetId>/<version>/ and serves
// its files from there, and the platform DependencyFetcher type.
package org.garletia.apb.project.client.platform {
  package object environment {
    type DependencyFetcher = org.garletia.apb.project.client.scala.environment.DependencyFetcher
  }
}

package org.garletia.apb.project.internal.convert {
  // the platform DependencyFetcher is the Scala one: nothing to convert
  object APBProjectConverters
}

package org.garletia.apb.repository.client.scala.exchange {
  import amf.core.client.scala.resource.{Content, ResourceLoader}
  import org.garletia.apb.project.client.scala.environment.DependencyFetcher
  import org.garletia.apb.project.client.scala.model.Gav
  import org.garletia.apb.project.internal.parser.APBEnv
  import org.garletia.apb.repository.client.common.exchange.{ExchangeRequestData, ExchangeRequestPayload}

  import java.io.ByteArrayInputStream
  import java.nio.charset.StandardCharsets.UTF_8
  import java.nio.file.{Files, Path, Paths}
  import java.util.zip.ZipInputStream
  import scala.collection.concurrent.TrieMap
  import scala.concurrent.ExecutionContext.Implicits.global
  import scala.concurrent.Future

  object ExchangeRepository {
    def withFsCache(client: ExchangeClient, cachePath: String): DependencyFetcher = new DependencyFetcher {
      private val downloads = TrieMap[Gav, Future[Path]]()

      override def accepts(groupId: String, assetId: String, version: String): Boolean = true

      override def fetch(groupId: String, assetId: String, version: String): ResourceLoader = {
        val gav    = Gav(groupId, assetId, version)
        val folder = downloads.getOrElseUpdate(gav, download(gav, Paths.get(cachePath, groupId, assetId, version)))
        val prefix = s"${APBEnv.dependenciesFolder}/${gav.path()}/"
        new ResourceLoader {
          override def accepts(resource: String): Boolean = resource.contains(prefix)
          override def fetch(resource: String): Future[Content] = folder.map { f =>
            val file = f.resolve(resource.substring(resource.lastIndexOf(prefix) + prefix.length))
            new Content(new String(Files.readAllBytes(file), UTF_8), resource)
          }
        }
      }

      private def download(gav: Gav, folder: Path): Future[Path] =
        if (Files.isDirectory(folder)) Future.successful(folder)
        else
          client
            .getAsset(ExchangeRequestData(new ExchangeRequestPayload(gav, null, null)))
            .map(asset => unzip(asset.content, folder))
            .recover { case e => downloads.remove(gav); throw e }

      private def unzip(zip: Array[Byte], folder: Path): Path = {
        val in = new ZipInputStream(new ByteArrayInputStream(zip))
        Iterator.continually(in.getNextEntry).takeWhile(_ != null).filterNot(_.isDirectory).foreach { entry =>
          val file = folder.resolve(entry.getName)
          Files.createDirectories(file.getParent)
          Files.write(file, in.readAllBytes())
        }
        Files.createDirectories(folder)
      }
    }
  }
}
