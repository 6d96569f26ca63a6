/*
 * Links the Scala.js IR found on a classpath into a CommonJS module, chaining the asynchronous
 * steps and blocking until they finish.
 */
package sjslinker

import java.io.File
import java.nio.file.{Files, Paths}
import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration.Duration
import org.scalajs.linker.{PathIRContainer, PathOutputDirectory, StandardImpl}
import org.scalajs.linker.interface.{ModuleInitializer, ModuleKind, StandardConfig}
import org.scalajs.logging.{Level, ScalaConsoleLogger}

// Build tool: Link <outDir> <mainClass> <classpath> writes <outDir>/main.js (CommonJS) from the Scala.js IR
object Link {
  def main(args: Array[String]): Unit = {
    val out    = Files.createDirectories(Paths.get(args(0)))
    // Each argument after the second may join several entries with the path separator, so
    // "a.jar:b" on Unix gives two paths, and empty pieces are dropped.
    val cp     = args.drop(2).flatMap(_.split(File.pathSeparator)).filter(_.nonEmpty).map(Paths.get(_)).toSeq
    val linker = StandardImpl.linker(StandardConfig().withModuleKind(ModuleKind.CommonJSModule))
    val cache  = StandardImpl.irFileCache().newCache
    val done = for {
      (containers, _) <- PathIRContainer.fromClasspath(cp)
      irFiles         <- cache.cached(containers)
      // The class named by the second argument gets its main method run at module start.
      _ <- linker.link(irFiles, Seq(ModuleInitializer.mainMethodWithArgs(args(1), "main")),
                       PathOutputDirectory(out), new ScalaConsoleLogger(Level.Warn))
    } yield ()
    // This waits without a time limit, and a failed step rethrows its exception here.
    Await.result(done, Duration.Inf)
  }
}
