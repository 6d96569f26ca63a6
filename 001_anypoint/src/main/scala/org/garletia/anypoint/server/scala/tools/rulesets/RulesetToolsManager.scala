package org.garletia.anypoint.server.scala.tools.rulesets

import org.garletia.als.server.modules.request.{RequestHandler, RequestModule}
import org.garletia.als.server.workspace.WorkspaceManager

/**
 * Request module of the ruleset tools. No ruleset request is defined, so it serves none.
 */
class RulesetToolsManager(workspaceManager: WorkspaceManager) extends RequestModule {
  override def getRequestHandlers: Seq[RequestHandler[_, _]] = Nil
}
