package org.garletia.anypoint.suggestions

import org.garletia.als.suggestions.{CompletionParams, CompletionPlugin}

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

/**
 * Completes the paths of the project's dependencies, which it refers to under static_name: after
 * "exchange_modules/g/" it lists the entries of that folder, as the server's directory resolver reads it.
 */
object ExchangeModulesCompletionPlugin extends CompletionPlugin {
  val static_name = "exchange_modules"

  override def resolve(params: CompletionParams): Future[Seq[String]] =
    params.directoryResolver match {
      case Some(dr) if params.prefix.startsWith(static_name + "/") =>
        val folder = params.uri.substring(0, params.uri.lastIndexOf('/') + 1) +
          params.prefix.substring(0, params.prefix.lastIndexOf('/'))
        dr.isDirectory(folder)
          .flatMap(isDirectory => if (isDirectory) dr.readDir(folder) else Future.successful(Nil))
          .recover { case _ => Nil }
      case _ => Future.successful(Nil)
    }
}
