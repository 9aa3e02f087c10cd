/*
 * Serves SignerController over HTTP: start boots a RESTEasy deployment, registers the controller
 * per request so each call gets a fresh instance, and binds a Vert.x server to the static appPort,
 * which must be set before the verticle starts.
 */
package com.es;

import io.vertx.core.AbstractVerticle;

import org.jboss.resteasy.plugins.server.vertx.VertxRequestHandler;
import org.jboss.resteasy.plugins.server.vertx.VertxResteasyDeployment;

public class WSDeployer extends AbstractVerticle {
	public static int appPort;

	@Override
	public void start() {
		VertxResteasyDeployment deployment = new VertxResteasyDeployment();
		deployment.start();
		deployment.getRegistry().addPerRequestResource(SignerController.class);
		vertx.createHttpServer().requestHandler(new VertxRequestHandler(vertx, deployment)).listen(appPort);
		System.out.println("Listening on " + appPort);
	}
}
