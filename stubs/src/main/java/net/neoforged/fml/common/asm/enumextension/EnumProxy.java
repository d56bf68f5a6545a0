// Stand-in for FML's EnumProxy: plain, not the game. The real loader adds the constant by bytecode
// transformation; here getValue() makes one extra constant of the enum (name, ordinal and the
// constructor arguments copied into the enum's instance fields in declaration order).
package net.neoforged.fml.common.asm.enumextension;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public final class EnumProxy<E extends Enum<E>> {
    private static int counter;
    private final Class<E> enumClass;
    private final List<Object> parameters;
    private E value;

    public EnumProxy(Class<E> enumClass, Object... parameters) {
        this.enumClass = enumClass;
        this.parameters = List.of(parameters);
    }


    public synchronized E getValue() {
        if (value == null) value = create();
        return value;
    }

    @SuppressWarnings("unchecked")
    private E create() {
        try {
            Field uf = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            uf.setAccessible(true);
            Object unsafe = uf.get(null);
            Class<?> uc = unsafe.getClass();
            E e = (E) uc.getMethod("allocateInstance", Class.class).invoke(unsafe, enumClass);
            var offset = uc.getMethod("objectFieldOffset", Field.class);
            var putObject = uc.getMethod("putObject", Object.class, long.class, Object.class);
            var putInt = uc.getMethod("putInt", Object.class, long.class, int.class);
            // allocateInstance skips the enum's constructor, so field initializers and constructor
            // code never run on this constant, and it is not added to values(), valueOf or the
            // enum's switch tables; the real loader instead builds the constant through its
            // constructor and adds it to the enum's value array.
            int ordinal = enumClass.getEnumConstants().length + counter;
            String name = "EXTENDED_" + (counter++);
            putObject.invoke(unsafe, e, offset.invoke(unsafe, Enum.class.getDeclaredField("name")), name);
            putInt.invoke(unsafe, e, offset.invoke(unsafe, Enum.class.getDeclaredField("ordinal")), ordinal);
            List<Field> fields = new ArrayList<>();
            for (Field f : enumClass.getDeclaredFields())
                if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) fields.add(f);
            int fi = 0;
            for (Object p : parameters) {
                while (fi < fields.size() && !fits(fields.get(fi).getType(), p)) fi++;
                if (fi >= fields.size()) break;
                Field f = fields.get(fi++);
                long off = (long) offset.invoke(unsafe, f);
                Class<?> t = f.getType();
                if (t == boolean.class) uc.getMethod("putBoolean", Object.class, long.class, boolean.class).invoke(unsafe, e, off, p);
                else if (t == int.class) putInt.invoke(unsafe, e, off, p);
                else if (t == float.class) uc.getMethod("putFloat", Object.class, long.class, float.class).invoke(unsafe, e, off, p);
                else if (t == double.class) uc.getMethod("putDouble", Object.class, long.class, double.class).invoke(unsafe, e, off, p);
                else if (!t.isPrimitive()) putObject.invoke(unsafe, e, off, p);
            }
            return e;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("cannot extend enum " + enumClass.getName(), ex);
        }
    }

    private static boolean fits(Class<?> t, Object p) {
        if (p == null) return !t.isPrimitive();
        if (t == boolean.class) return p instanceof Boolean;
        if (t == int.class) return p instanceof Integer;
        if (t == float.class) return p instanceof Float;
        if (t == double.class) return p instanceof Double;
        return t.isInstance(p);
    }
}
