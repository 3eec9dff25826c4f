package org.zeroturnaround.jrebel.jersey2.intf;

/**
 * Added to Jersey's RoutingStage by RoutingStageCBP, together with setRoutingRoot(Router): Router
 * is package-private in Jersey, so the setter can't be declared here.
 */
public interface JrRoutingStage {

}
