// Stand-in for AzureLib's controller container: the controllers of an animator, by name.
package mod.azure.azurelib.animation.controller;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class AzAnimationControllerContainer<T> {
    private final Map<String, AzAnimationController<T>> controllers = new LinkedHashMap<>();

    public void add(AzAnimationController<T> controller) {
        controllers.put(controller.name(), controller);
    }

    public AzAnimationController<T> getOrNull(String name) {
        return controllers.get(name);
    }

}
