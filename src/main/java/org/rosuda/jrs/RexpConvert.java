/*
 * Maps Java values onto REngine REXP values and back. toREXP recurses through maps, RObjects and
 * lists or arrays, producing R lists named by keys, properties or fields. toJava either lets the R
 * type pick a Java type or fills a requested type: scalars, enums, arrays, Maps and Lists whose
 * element types come from a declared generic type, and finally objects built with a no-argument
 * constructor. useBean is read in both directions, so it must agree between a value's trip to R
 * and its trip back.
 */
package org.rosuda.jrs;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REXPGenericVector;
import org.rosuda.REngine.REXPLogical;
import org.rosuda.REngine.REXPNull;
import org.rosuda.REngine.REXPString;
import org.rosuda.REngine.REXPWrapper;
import org.rosuda.REngine.RList;

/**
 * Converts Java values to R and back.
 */
public class RexpConvert {

	/**
	 * RObjects and beans are converted through their bean properties when true, through their
	 * public fields when false.
	 */
	public static boolean useBean = true;

	public static REXP toREXP(Object o) throws Exception {
		if (o == null)
			return new REXPNull();
		REXP r = REXPWrapper.wrap(o); // strings, numbers, booleans, bytes and their arrays
		if (r != null)
			return r;
		// An enum goes as its constant name, which Enum.valueOf in toJava matches again.
		if (o instanceof Enum)
			return new REXPString(((Enum<?>) o).name());
		List<REXP> values = new ArrayList<REXP>();
		List<String> names = new ArrayList<String>();
		if (o instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				names.add(String.valueOf(e.getKey()));
				values.add(toREXP(e.getValue()));
			}
		} else if (o instanceof RObject && useBean) {
			for (PropertyDescriptor p : Introspector.getBeanInfo(o.getClass(), Object.class).getPropertyDescriptors()) {
				names.add(p.getName());
				values.add(toREXP(p.getReadMethod().invoke(o)));
			}
		} else if (o instanceof RObject) {
			for (Field f : o.getClass().getFields()) {
				names.add(f.getName());
				values.add(toREXP(f.get(o)));
			}
		} else {
			// Any other value must be a List or an object array, else the cast throws; the result
			// is an unnamed list.
			for (Object e : o instanceof List ? (List<?>) o : Arrays.asList((Object[]) o))
				values.add(toREXP(e));
			return new REXPGenericVector(new RList(values));
		}
		return new REXPGenericVector(new RList(values, names));
	}

	/**
	 * Converts to type (null or Object: the default for the R type), with generic, the declared
	 * type of a field or property, for the element types of a Map or List.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static Object toJava(REXP r, Class<?> type, Type generic) throws Exception {
		if (r == null || r.isNull())
			return null;
		if (type == null || type == Object.class) {
			if (r.isList())
				return toJava(r, r.asList().isNamed() ? Map.class : List.class, null);
			if (r.isRaw())
				return r.asBytes();
			if (r.isLogical())
				return r.length() == 1 ? bools(r)[0] : bools(r);
			if (r.isInteger())
				return r.length() == 1 ? r.asInteger() : r.asIntegers();
			if (r.isNumeric())
				return r.length() == 1 ? r.asDouble() : r.asDoubles();
			if (r.isString())
				return r.length() == 1 ? r.asString() : r.asStrings();
			// Other R types come back as the REXP itself.
			return r;
		}
		if (type == int.class || type == Integer.class)
			return r.asInteger();
		if (type == double.class || type == Double.class)
			return r.asDouble();
		if (type == boolean.class || type == Boolean.class)
			return bools(r)[0];
		if (type == String.class)
			return r.asString();
		if (type.isEnum())
			return Enum.valueOf((Class<Enum>) type, r.asString());
		if (type.isArray()) {
			Class<?> c = type.getComponentType();
			if (c == int.class)
				return r.asIntegers();
			if (c == double.class)
				return r.asDoubles();
			if (c == boolean.class)
				return bools(r);
			if (c == byte.class)
				return r.asBytes();
			if (c == String.class)
				return r.asStrings();
			// Boxed and object element types go through a source array: Integer and Double from R
			// vectors, Boolean from the logical values, and any other type from the list's
			// elements.
			Object from = c == Integer.class ? r.asIntegers() : c == Double.class ? r.asDoubles()
					: c == Boolean.class ? bools(r) : r.asList().toArray();
			Object a = Array.newInstance(c, Array.getLength(from));
			for (int i = 0; i < Array.getLength(a); i++) {
				Object v = Array.get(from, i);
				// Values already of the boxed kind are stored as they are, while list elements are
				// REXPs converted recursively to c.
				Array.set(a, i, v instanceof REXP ? toJava((REXP) v, c, null) : v);
			}
			return a;
		}
		// From here the R value must be a list, which Maps, Lists and objects read their entries
		// from.
		RList l = r.asList();
		if (Map.class.isAssignableFrom(type)) {
			Map map = new HashMap();
			for (int i = 0; i < l.size(); i++)
				map.put(l.keyAt(i), toJava(l.at(i), element(generic, 1), null));
			return map;
		}
		if (List.class.isAssignableFrom(type)) {
			List list = new ArrayList();
			for (Object e : l)
				list.add(toJava((REXP) e, element(generic, 0), null));
			return list;
		}
		// Needs a no-argument constructor; only setters and fields whose names occur in the list
		// are set, so the rest keep the constructor's values.
		Object o = type.getDeclaredConstructor().newInstance();
		if (useBean) {
			for (PropertyDescriptor p : Introspector.getBeanInfo(type, Object.class).getPropertyDescriptors())
				if (p.getWriteMethod() != null && l.containsKey(p.getName()))
					p.getWriteMethod().invoke(o, toJava(l.at(p.getName()), p.getPropertyType(),
							p.getWriteMethod().getGenericParameterTypes()[0]));
		} else {
			for (Field f : type.getFields())
				if (l.containsKey(f.getName()))
					f.set(o, toJava(l.at(f.getName()), f.getType(), f.getGenericType()));
		}
		return o;
	}

	// the class of a Map's or List's type argument, if it is one
	private static Class<?> element(Type generic, int i) {
		// Index 0 is a List's element type and 1 a Map's value type; a wildcard or type variable
		// gives null, so the default conversion applies.
		Type t = generic instanceof ParameterizedType ? ((ParameterizedType) generic).getActualTypeArguments()[i] : null;
		return t instanceof Class ? (Class<?>) t : null;
	}

	private static boolean[] bools(REXP r) {
		// Only TRUE elements give true; FALSE and NA both give false.
		return ((REXPLogical) r).isTRUE();
	}
}
