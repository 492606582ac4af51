package net.minecraftforge.eventbus;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Stand-in for Forge's event bus: register keeps an object's public @SubscribeEvent methods, post
 * calls each of them whose parameter type the event fits.
 */
public class EventBus {
    private final List<Map.Entry<Object, Method>> listeners = new CopyOnWriteArrayList<>();

    public void register(Object target) {
        for (Method method : target.getClass().getMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterCount() == 1) {
                listeners.add(Map.entry(target, method));
            }
        }
    }

    /**
     * This stub returns nothing and ignores priority and cancellation, unlike Forge's post, which
     * returns whether the event was cancelled.
     */
    public void post(Object event) {
        for (Map.Entry<Object, Method> listener : listeners) {
            Method method = listener.getValue();
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(listener.getKey(), event);
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException("Listener " + method + " failed", exception);
                }
            }
        }
    }
}
