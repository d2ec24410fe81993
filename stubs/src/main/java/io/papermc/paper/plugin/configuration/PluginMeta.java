// Stand-in for Paper's PluginMeta (not Paper): what the stand-in reads from plugin.yml.
package io.papermc.paper.plugin.configuration;

import java.util.Map;

public record PluginMeta(String getName, String getVersion, String getMainClass, Map<String, Object> commands) {
}
