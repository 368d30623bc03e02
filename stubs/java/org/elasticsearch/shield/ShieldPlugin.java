/*
 * Stand-in for Elastic's Shield security plugin, which Maven Central does not serve. A sign-in
 * service is not rebuilt here: this plugin neither checks shield.user nor sets up TLS, it only
 * lets the transport client load a plugin of this name.
 */
package org.elasticsearch.shield;

import org.elasticsearch.plugins.Plugin;

public class ShieldPlugin extends Plugin {

    @Override
    public String name() {
        return "shield";
    }

    @Override
    public String description() {
        return "stand-in for the Shield security plugin (no authentication, no TLS)";
    }
}
