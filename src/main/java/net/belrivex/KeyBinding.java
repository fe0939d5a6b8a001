/*
 * Attaches extra key bindings to a host object by reflection. The constructor finds the host's
 * largest public array field as the binding array and takes its element type as the entry class.
 * In that class it looks for a static list holding entries, a static map keyed by binding names,
 * and the first non-final int instance field, read as the key code; it also adds an "XRay"
 * category to a static category map. addKeyBinding and removeKeyBinding keep three local
 * collections, the host array and, on removal, the static list and map in step.
 */
package net.belrivex;

import com.google.common.collect.ImmutableMap;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class KeyBinding {
    /**
     * The three collections always change together, and namesByEntry gives the reverse lookup used
     * by getEntryName.
     */
    private final List<KeyBindingEntry> entries = new ArrayList<KeyBindingEntry>();
    private final Map<String, KeyBindingEntry> entriesByName = new HashMap<String, KeyBindingEntry>();
    private final Map<KeyBindingEntry, String> namesByEntry = new HashMap<KeyBindingEntry, String>();

    private final Class<?> entryClass;
    private final Object target;
    private Field bindingArrayField, keyCodeField;
    private List<?> bindingList;
    private Map<String, Integer> bindingMap;

    /**
     * Names missing here get key code 0 through getOrDefault in addKeyBinding.
     */
    private final ImmutableMap<String, Integer> defaultKeyCodes
            = ImmutableMap.of("XRay", 45, "Cave Finder", 46, "Fullbright", 38, "XRay GUI", 36);

    public KeyBinding(Object target) {
        this.target = target;

        // Locate the array field that contains the key bindings (the largest public array)
        Field[] fields = target.getClass().getFields();
        try {
            for (Field field : fields) {
                if (field.getType().isArray()) {
                    if (bindingArrayField == null) {
                        bindingArrayField = field;
                    } else {
                        // The field whose array is longest wins, and on a tie the earlier field
                        // stays; a primitive array fails the Object[] cast and is rethrown below
                        // as a RuntimeException.
                        int length1 = ((Object[]) bindingArrayField.get(target)).length;
                        int length2 = ((Object[]) field.get(target)).length;

                        if (length2 > length1) {
                            bindingArrayField = field;
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("exception locating keybinding array", e);
        }
        if (bindingArrayField == null) {
            throw new RuntimeException("keybinding array field not found");
        }

        // Get key binding entry class
        entryClass = bindingArrayField.getType().getComponentType();

        // Find reference to supporting fields
        try {
            // Static fields are tested as the list or the maps; among instance fields, only the
            // first non-final int is taken as the key code.
            for (Field field : entryClass.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    if (field.getType().equals(List.class)) {
                        field.setAccessible(true);
                        List list = (List) field.get(null);

                        // An empty list makes get(0) throw, which ends construction with the
                        // RuntimeException below.
                        if (list.get(0).getClass().isAssignableFrom(entryClass)) {
                            bindingList = list;
                        }
                    } else if (field.getType().equals(Map.class)) {
                        field.setAccessible(true);
                        Map map = (Map) field.get(null);

                        // A map holding "key.categories.movement" is treated as the category map,
                        // and "XRay" is added with 99 only if absent, so building this object
                        // twice leaves the entry unchanged. A map holding "key.forward" is kept
                        // for removals.
                        if (map.containsKey("key.categories.movement")) {
                            // Register the XRay category in the category map
                            if (!map.containsKey("XRay")) {
                                map.put("XRay", 99);
                            }
                        } else if (map.containsKey("key.forward")) {
                            bindingMap = map;
                        }
                    }
                } else if (keyCodeField == null && !Modifier.isFinal(field.getModifiers()) && field.getType().equals(int.class)) {
                    keyCodeField = field;
                    keyCodeField.setAccessible(true);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("exception locating keybinding fields", e);
        }
    }

    public final Collection<KeyBindingEntry> getEntries() {
        return entries;
    }

    public final int getEntryInteger(KeyBindingEntry entry) {
        int key = 0;
        try {
            // If the read throws either caught exception, 0 is returned.
            key = (int) keyCodeField.get(entry);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            // do nothing
        }

        return key;
    }

    public final String getEntryName(KeyBindingEntry entry) {
        return namesByEntry.get(entry);
    }

    public final void addKeyBindings(Collection<String> names) {
        for (String name : names) {
            addKeyBinding(name);
        }
    }

    public final void addKeyBinding(String name) {
        // A name that is already registered is skipped, so repeated calls add nothing.
        if (!entriesByName.containsKey(name)) {
            try {
                int key = defaultKeyCodes.getOrDefault(name, 0);

                // The category argument "XRay" matches the category added to the category map in
                // the constructor.
                KeyBindingEntry entry = (KeyBindingEntry) Class.forName("XRayKeybindingClass")
                        .getConstructor(String.class, int.class, String.class).newInstance(name, key, "XRay");

                entries.add(entry);
                entriesByName.put(name, entry);
                namesByEntry.put(entry, name);

                Object[] oldArray = (Object[]) bindingArrayField.get(target);
                // copyOf keeps the old array's runtime element type, so the result can be set back
                // into the field; e.g. a 30-slot array becomes 31 slots, with the new entry at
                // index 30.
                Object[] newArray = Arrays.copyOf(oldArray, oldArray.length + 1);

                newArray[oldArray.length] = entry;

                bindingArrayField.set(target, newArray);
            } catch (Exception e) {
                throw new RuntimeException("exception adding keybinding", e);
            }
        }
    }

    public final void removeKeyBinding(String name) {
        KeyBindingEntry entry = entriesByName.get(name);
        if (entry == null) {
            return;
        }

        // The profile that is currently rendering, or Fullbright while it is on, is passed to
        // ModController.toggle before its binding is removed.
        if ((ModController.renderXRay && name.equals(ModController.getActiveProfile())) || (ModController.fullbright && name.equals("Fullbright"))) {
            ModController.toggle(name);
        }

        try {
            entries.remove(entry);
            entriesByName.remove(name);
            namesByEntry.remove(entry);

            Object[] array = (Object[]) bindingArrayField.get(target);
            int index;
            // Only the first occurrence is removed; if the entry is absent, the array stays as it
            // is while the local collections, list and map are still updated.
            if ((index = Arrays.asList(array).indexOf(entry)) != -1) {
                // Array.newInstance keeps the runtime element type. Example: length 5, index 2
                // copies slots 0–1, then slots 3–4 into 2–3.
                Object newArray = Array.newInstance(array.getClass().getComponentType(), array.length - 1);

                System.arraycopy(array, 0, newArray, 0, index);
                // When the entry is in the last slot, the second copy is skipped.
                if (index < array.length - 1) {
                    System.arraycopy(array, index + 1, newArray, index, array.length - index - 1);
                }
                bindingArrayField.set(target, newArray);
            }

            // Either reference stays null if the constructor found no matching static field.
            if (bindingList != null) {
                bindingList.remove(entry);
            }
            if (bindingMap != null) {
                bindingMap.remove(name);
            }
        } catch (Exception e) {
            throw new RuntimeException("exception removing keybinding", e);
        }
    }
}
