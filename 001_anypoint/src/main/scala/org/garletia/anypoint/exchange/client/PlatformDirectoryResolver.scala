package org.garletia.anypoint.exchange.client

import amf.core.internal.unsafe.PlatformSecrets
import org.garletia.als.configuration.ClientDirectoryResolver

import java.nio.file.{Files, Paths}
import java.util.concurrent.CompletableFuture
import java.util.stream.Collectors

object PlatformDirectoryResolver extends PlatformSecrets {
  def apply(): ClientDirectoryResolver = new ClientDirectoryResolver {

    override def exists(path: String): CompletableFuture[Boolean] = CompletableFuture.completedFuture(Files.exists(toJavaPath(path)))

    // Runs synchronously and hands back an already completed future. If the path is missing or not
    // a directory, Files.list throws from this call itself, so the returned future is never a
    // failed one. The listing is closed once collected.
    override def readDir(path: String): CompletableFuture[java.util.List[String]] = {
      val listing = Files.list(toJavaPath(path))
      try CompletableFuture.completedFuture(
        listing
          .map(item => item.toFile.getName)
          .collect(Collectors.toList()))
      finally listing.close()
    }

    override def isDirectory(path: String): CompletableFuture[Boolean] = CompletableFuture.completedFuture(Files.isDirectory(toJavaPath(path)))

    // Paths.get uses the default file system, so paths must be in local OS form, not URIs.
    private def toJavaPath(path: String) = Paths.get(path)
  }
}
