/*
 * Keeps object state in memory between two moments. putInContainerAndReturnName copies an object's
 * @Persist fields into a new container under a random UUID name and returns that name.
 * readFromContainer later takes the container out by that name and writes the values back into a
 * given object. Containers live in one map keyed by name, so each can be read back once, after
 * which it is gone. Only fields declared directly on the object's own class are seen, not
 * inherited ones.
 */
package es.bralevan.controledificaciones.model;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MemoryPersistencyManager {


    private Map<String, Container> memory;

    public MemoryPersistencyManager() {
        memory = new HashMap<>();
    }

    class Container {
        String name;
        Map<String, Object> data;

        String getName() {
            return name;
        }

        Container(String name) {
            this.name = name;
            data = new HashMap<>();
        }

        void put (String key, Object value) {
            data.put(key, value);
        }

        Object get(String key) {
            return data.get(key);
        }

        // Copies every field marked with @Persist into the container
        void saveObjectProperties (Object object) {
            // getDeclaredFields includes private fields but not those of superclasses;
            // setAccessible below lets private ones be read and written.
            Field[] fields = object.getClass().getDeclaredFields();
            for (Field field: fields) {
                Persist annotation = field.getAnnotation(Persist.class);
                if (annotation!=null) {
                    Object value = null;
                    try {
                        field.setAccessible(true);
                        value = field.get(object);
                        data.put(field.getName(), value);
                    } catch (IllegalAccessException ex) {
                        System.out.print(ex.toString());
                    }
                }
            }
        }

        // Restores every field marked with @Persist from the container
        void readObjectProperties(Object object) {
            Field[] fields = object.getClass().getDeclaredFields();
            for (Field field: fields) {
                Persist annotation = field.getAnnotation(Persist.class);
                if (annotation!=null) {
                    try {
                        field.setAccessible(true);
                        // A field whose name has no entry is set to null, because data.get returns
                        // null for an absent key.
                        field.set(object, data.get(field.getName()));
                    } catch (IllegalAccessException ex) {
                        System.out.print(ex.toString());
                    }
                }
            }
        }
    }

    Container createContainer() {
        // A random UUID keeps names from colliding, so a new container does not replace one that
        // is still waiting to be read.
        return createContainerWithName(UUID.randomUUID().toString());
    }

    Container createContainerWithName(String name) {
        Container container = new Container(name);
        memory.put(name, container);
        return container;
    }

    Container getAndRemoveContainer(String name) {
        return memory.remove(name);
    }

    Container getContainerWithName(String name) {
        return memory.get(name);
    }

    public String putInContainerAndReturnName(Object object) {
        Container container = createContainer();
        container.saveObjectProperties(object);
        return container.getName();
    }

    public void readFromContainer(String requestId, Object object) {
        // Removing rather than getting makes the read one-shot; an unknown or already used name
        // leaves the object unchanged.
        Container container = getAndRemoveContainer(requestId);
        if (container!=null) {
            container.readObjectProperties(object);
        }
    }

}
