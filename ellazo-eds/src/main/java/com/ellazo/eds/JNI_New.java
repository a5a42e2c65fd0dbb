package com.ellazo.eds;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class JNI_New {
	

	private static final String LIBRARY_WIN_32 = "sbbjni32";
	private static final String LIBRARY_WIN_64 = "sbbjni64";
	private static final String LIBRARY_LINUX_32 = "sbbjni32";
	private static final String LIBRARY_LINUX_64 = "sbbjni64";
	private static final String LIBRARY_OSX_64 = "sbbjni64";
	private static final String LIBRARY_ANDROID = "sbbjni";
	private static final String LIBRARY_AIX_32 = "aixsbbjni32";
	private static final String LIBRARY_AIX_64 = "aixsbbjni64";

	/**
	 * Wraps a native address p. size is UNKNOWN_SIZE (-1) when the extent of the pointed memory is
	 * not known. The native getInstance overloads return instances of this class.
	 */
	public static class Pointer {
		public static final int UNKNOWN_SIZE = -1;
		private long p;
		private Object o;
		private int size;
		private boolean freed;

		protected Pointer() {
			p = 0;
			o = null;
			size = UNKNOWN_SIZE;
		}

		protected Pointer(long p, Object o, int size) {
			this.p = p;
			this.o = o;
			this.size = size;
		}

		@Override
		protected void finalize() throws Throwable {
			try {
				if (!freed) {
					free();
					freed = true;
				}
			} finally {
				super.finalize();
			}
		}

		/**
		 * Получение указателя из числового значения
		 * 
		 * @param pointer
		 *            Числовое значение указателя
		 * @return Полученный указатель
		 */
		public static Pointer getInstance(long pointer) {
			return new Pointer(pointer, null, UNKNOWN_SIZE);
		}

		/**
		 * Получение указателя из числового значения и размера указываемого им
		 * массива
		 * 
		 * @param pointer
		 *            Числовое значение указателя
		 * @param size
		 *            Размер указываемого массива
		 * @return Полученный указатель
		 */
		public static Pointer getInstance(long pointer, int size) {
			return new Pointer(pointer, null, size);
		}

		/**
		 * Выделение указателя на массив указателей
		 * 
		 * @param len
		 *            Длина массива указателей
		 * @return Полученный указатель
		 */
		public static Pointer allocateNativeArray(int len) {
			return getInstance(new byte[getPlatformSize() * len]);
		}

		/**
		 * Получение нулевого указателя
		 * 
		 * @return Полученный указатель
		 */
		public static Pointer getNull() {
			return new Pointer(0L, null, UNKNOWN_SIZE);
		}

		/**
		 * Получение указателя на массив 32-битных целых чисел
		 * 
		 * @param data
		 *            Данные массива
		 * @return Полученный указатель
		 */
		public native static Pointer getInstance(int[] data);

		/**
		 * Получение указателя на массив 64-битных целых чисел
		 * 
		 * @param values
		 *            Данные массива
		 * @return Полученный указатель
		 */
		public native static Pointer getInstance(long[] values);

		/**
		 * Получение указателя на массив байтов
		 * 
		 * @param data
		 *            Данные массива
		 * @return Полученный указатель
		 */
		public native static Pointer getInstance(byte[] data);

		/**
		 * Получение указателя на часть массива байтов
		 * 
		 * @param data
		 *            Данные массива
		 * @param size
		 *            Размер получаемой части массива
		 * @return Полученный указатель
		 */
		public native static Pointer getInstance(byte[] data, int size);

		/**
		 * Получение указателя на строку символов
		 * 
		 * @param value
		 *            Значение строки
		 * @param wide
		 *            if (true) Wide (16 UNICODE)
		 *            если (false) 8-byte UNICODE (UTF-8)
		 * @return Полученный указатель
		 */
		public native static Pointer getInstance(String value, boolean wide);

		/**
		 * Получение указателя на 32-битное целое число
		 * 
		 * @param value
		 *            Значение
		 * @return Полученный указатель
		 */
		public native static Pointer getInstance(int value);

		/**
		 * Получение размера указателя на текущей платформе
		 * 
		 * @return Размер указателя на текущей платформе
		 */
		public native static byte getPlatformSize();

		/**
		 * Получение размера типа long int на текущей платформе
		 * 
		 * @return Размер
		 */
		public native static byte getPlatformLongIntSize();

		/**
		 * Увеличение счетчика указателей
		 * */
		protected native void addReference();

		/**
		 * Освобождение указателя
		 */
		public native void free();

		/**
		 * Получение содержимого указателя
		 * 
		 * @return Содержимое указателя
		 */
		public native byte[] getContent();

		/**
		 * Получение содержимого указателя
		 * 
		 * @param wide
		 *            if (true) Wide (16 UNICODE)
		 *            если (false) 8-byte UNICODE (UTF-8)
		 * @return Содержимое указателя
		 */
		public native String getContentAsString(boolean wide);

		/**
		 * Получение содержимого указателя
		 * 
		 * @return Содержимое указателя
		 */
		public native long[] getNativeArrayAsLongs();
		

		/**
		 * Copy memory region
		 * 
		 * @param src
		 *            Source byte array
		 * @param srcOffs
		 *            Source offset
		 * @param dst
		 *            Destination pointer
		 * @param dstOffs
		 *            Destination offset
		 * @param size
		 *            Region size
		 */
		public native static void copy(byte[] src, int srcOffs, Pointer dst,
				int dstOffs, int size);

		/**
		 * Copy memory region
		 * 
		 * @param src
		 *            Source pointer
		 * @param srcOffs
		 *            Source offset
		 * @param dst
		 *            Destination byte array
		 * @param dstOffs
		 *            Destination offset
		 * @param size
		 *            Region size
		 */
		public native static void copy(Pointer src, int srcOffs, byte[] dst,
				int dstOffs, int size);

		/**
		 * Получение размера указателя (если это указатель на массив)
		 * 
		 * @return Размер указателя (если это указатель на массив)
		 */
		public int getSize() {
			return size;
		}

		/**
		 * Получение значения указателя
		 * 
		 * @return Значение указателя
		 */
		public long getValue() {
			return p;
		}

		/**
		 * Проверка является ли указатель нулевым
		 * 
		 * @return true если указатель пустой, иначе false
		 */
		public boolean isNull() {
			// Only address 0 counts as null, whatever the size.
			if (p == 0)
				return true;
			return false;
		}

		/**
		 * Создание копии указателя
		 * 
		 * @return Копия указателя
		 */
		@Override
		public Pointer clone() {
			// No new object is made. The caller gets this same instance after addReference(), so
			// identity comparisons still match.
			addReference();
			return this;
		}
	}

	/**
	 * Класс исключения, генерируемого при сериализации структур - переданный
	 * буфер слишком мал
	 */
	public static class BufferTooSmallException extends Exception {
		private static final long serialVersionUID = -2767979434400927785L;

		private final int size;

		/**
		 * Carries the byte count a caller must allocate. getSize uses it to turn a size query into
		 * a buffer allocation.
		 */
		public BufferTooSmallException(int size) {
			this.size = size;
		}

		/**
		 * Получение требуемого размера буфера для дальнейшей сериализации
		 * 
		 * @return Требуемый размер буфера
		 */
		public int getNeededSize() {
			return size;
		}
	}

	/**
	 * Класс исключения, генерируемого при попытке считывания библиотеки под
	 * неизвестную операционную систему
	 */
	public static class UnknownOSException extends RuntimeException {
		private static final long serialVersionUID = -8854916057400658133L;
	}

	/**
	 * Базовый класс для классов-обёрток над структурами Windows, используемыми в
	 * WinAPI функциях
	 */
	public static class Structure {
		/**
		 * X64 and LI64 call native methods while the class initializes. The native library must
		 * therefore be loaded through initialize() before Structure or any subclass is first used;
		 * otherwise initialization fails with UnsatisfiedLinkError.
		 */
		public final static boolean X64 = Pointer.getPlatformSize() == 8;
		public final static boolean LI64 = Pointer.getPlatformLongIntSize() == 8;

		// Поля структуры
		protected String[] fields;

		// Типы полей
		protected String[] types;

		// Набор дополнительных полей (длины по расписанию)
		protected HashMap<String, String> helpers;

		// Указатель на сериализованную структуру
		protected Pointer selfPtr = null;

		// Набор указателей, инкапсулированных в структуру
		protected ArrayList<Pointer> pointers = new ArrayList<Pointer>();

		/**
		 * Packed means alignment 1, so no padding anywhere, including at the end. Nested STRUCT
		 * fields still use their own alignment. OVERLAPPED packed is 32 bytes on 64-bit and 20 on
		 * 32-bit.
		 */
		protected boolean packed = false;

		private boolean freed;

		/**
		 * Конструктор
		 * 
		 * @param desc
		 *            Описание полей структуры - элементы массива в формате "тип
		 *            имя" $ $ где тип - типы полей из списка BYTE*, STR*, WSTR*,
		 *            BYTE, CHAR, WORD, WCHAR, DWORD, INT, BOOL, INT64, POINTER,
		 *            ARRAY, HANDLE[], POINTER[], STRUCT[], HANDLE, STRUCT имя -
		 *            имена полей
		 */
		public Structure(String[] desc) {
			this.fields = new String[desc.length];
			this.types = new String[desc.length];
			int n = 0;
			for (int i = 0; i < desc.length; i++) {
				// Each entry is "type name" separated by a single space. An entry with fewer than
				// two tokens fails with ArrayIndexOutOfBoundsException.
				String[] parts = desc[i].split(" ");
				// An entry with a third token "x64" exists only on 64-bit.
				// SP_DEVICE_INTERFACE_DETAIL_DATA keeps 3 fields on 64-bit and 2 on 32-bit. Any
				// other third token is ignored and the field is kept.
				if (parts.length == 3 && "x64".equals(parts[2])) {
					if (!X64) {
						continue;
					}
				}
				types[n] = parts[0];
				fields[n] = parts[1];
				n++;
			}
			// The arrays are trimmed so that types.length counts only the kept fields. Every loop
			// over the layout relies on it.
			if (desc.length > n) {
				fields = Arrays.copyOf(fields, n);
				types = Arrays.copyOf(types, n);
			}
		}

		/**
		 * Конструктор
		 * 
		 * @param desc
		 *            Описание полей структуры - элементы массива в формате "тип
		 *            имя" $ $ где тип - типы полей из списка BYTE*, STR*, WSTR*,
		 *            BYTE, CHAR, WORD, WCHAR, DWORD, INT, BOOL, INT64, POINTER,
		 *            ARRAY, HANDLE[], POINTER[], STRUCT[], HANDLE, STRUCT имя -
		 *            имена полей
		 * @param packed
		 *            if (true) структура "упакована" (без выравнивания) если
		 *            (false) структура "распакована"
		 */
		public Structure(String[] desc, boolean packed) {
			this(desc);
			this.packed = packed;
		}

		/**
		 * Конструктор
		 * 
		 * @param desc
		 *            Описание полей структуры - элементы массива в формате "тип
		 *            имя" $ $ где тип - типы полей из списка BYTE*, STR*, WSTR*,
		 *            BYTE, CHAR, WORD, WCHAR, DWORD, INT, BOOL, INT64, POINTER,
		 *            ARRAY, HANDLE[], POINTER[], STRUCT[], HANDLE, STRUCT имя -
		 *            имена полей
		 * @param helpersDesc
		 *            Набор дополнительных полей (длины по расписанию) в формате
		 *            "имя поля-указателя=имя поля длины"$ $
		 */
		public Structure(String[] desc, String[] helpersDesc) {
			this(desc);

			// Добавить поля с информацией о размерах указываемых массивов
			if (helpersDesc != null && helpersDesc.length > 0) {
				// Создание хэш-таблицы дополнительных полей
				helpers = new HashMap<String, String>();

				// Анализ дополнительных полей
				for (int i = 0; i < helpersDesc.length; i++) {
					// Each entry must contain '='. Without it indexOf returns -1 and substring
					// throws. The pointer field comes before '=' and the length field after it. A
					// repeated pointer field name keeps the last mapping.
					int p = helpersDesc[i].indexOf("=");
					String field = helpersDesc[i].substring(0, p);
					String helper = helpersDesc[i].substring(p + 1);

					// Добавление поля
					addHelper(field, helper);
				}
			}
		}

		/**
		 * Конструктор
		 * 
		 * @param desc
		 *            Описание полей структуры - элементы массива в формате "тип
		 *            имя" $ $ где тип - типы полей из списка BYTE*, STR*, WSTR*,
		 *            BYTE, CHAR, WORD, WCHAR, DWORD, INT, BOOL, INT64, POINTER,
		 *            ARRAY, HANDLE[], POINTER[], STRUCT[], HANDLE, STRUCT имя -
		 *            имена полей
		 * @param helpersDesc
		 *            Набор дополнительных полей (длины по расписанию) в формате
		 *            "имя поля-указателя=имя поля длины"$ $
		 * @param packed
		 *            if (true) структура "упакована" (без выравнивания) если
		 *            (false) структура "распакована"
		 */
		public Structure(String[] desc, String[] helpersDesc, boolean packed) {
			this(desc, helpersDesc);
			this.packed = packed;
		}

		@Override
		protected void finalize() throws Throwable {
			try {
				free();
			} finally {
				super.finalize();
			}
		}

		/**
		 * Освобождение памяти, выделенной под вложенные структуры и указатели
		 * данной структуры
		 */
		public void free() {
			// The freed flag makes repeated calls do nothing. Failures while freeing nested
			// structures are swallowed, so the pointers below are still released. After this
			// fields and types are null, so getSize, serialize and deserialize on this instance
			// throw NullPointerException.
			if (!freed) {
				try {
					// Перебор полей
					for (int i = 0; i < types.length; i++) {
						// Если это поле типа STRUCT
						if (types[i].equalsIgnoreCase("STRUCT")) {
							// Получение поля по его имени
							Field field = this.getClass().getField(fields[i]);
							Structure str = (Structure) field.get(this);

							// Освобождение структуры
							str.free();
						}
					}
				} catch (Exception ex) {
				}

				// Освобождение всех указателей, выделенных для этой структуры
				for (int i = 0; i < pointers.size(); i++) {
					Pointer p = pointers.get(i);
					p.free();
				}
				pointers.clear();

				// Освобождение полей
				fields = null;
				types = null;

				// Освобождение дополнительных полей
				helpers = null;

				// Освобождение указателя на саму структуру
				if (selfPtr != null) {
					selfPtr.free();
				}

				freed = true;
			}
		}

		/**
		 * Добавление нового дополнительного поля
		 * 
		 * @param field
		 *            Имя поля-указателя
		 * @param helper
		 *            Имя дополнительного поля (содержащего длину)
		 */
		private void addHelper(String field, String helper) {
			helpers.put(field, helper);
		}

		/**
		 * Получение значения дополнительного поля, содержащего длину данных
		 * поля-указателя
		 * 
		 * @param fieldName
		 *            Имя поля-указателя
		 * @return Значение дополнительного поля, содержащего длину
		 * @throws NoSuchFieldException
		 * @throws IllegalAccessException
		 */
		private int getFieldLengthByHelper(String fieldName)
				throws NoSuchFieldException, IllegalAccessException {
			// helpers stays null when no helpersDesc was given. So every STRUCT[], HANDLE[],
			// POINTER[] or BYTE* field of a structure that is deserialized needs a helper entry.
			// Serialization never consults helpers.
			if (helpers == null) {
				throw new RuntimeException(
						"Internal error: helpers hash-map is not initialized");
			}

			// Определение имени соответствующего поля
			String helper;

			if ((helper = helpers.get(fieldName)) == null) {
				throw new RuntimeException("Internal error: helper not found");
			}

			// Поле, в котором хранится длина буфера
			Field field = this.getClass().getField(helper);

			return field.getInt(this);
		}

		/**
		 * Получение размера простого типа
		 * 
		 * @param type
		 *            Тип
		 * @return Размер типа, в байтах
		 */
		private int getSimpleTypeLength(String type) {
			// Type names are matched case-insensitively. The '*' and "[]" checks need at least one
			// character before the marker. An unknown type throws here, which also makes getSize
			// fail.
			if (type.equalsIgnoreCase("BYTE") || type.equalsIgnoreCase("CHAR")) {
				return 1;
			} else if (type.equalsIgnoreCase("WORD")
					|| type.equalsIgnoreCase("WCHAR")) {
				return 2;
			} else if (type.equalsIgnoreCase("DWORD")
					|| type.equalsIgnoreCase("INT")
					|| type.equalsIgnoreCase("BOOL")) {
				return 4;
			} else if (type.equalsIgnoreCase("INT64")) {
				return 8;
			} else if (type.equalsIgnoreCase("HANDLE")
					|| type.equalsIgnoreCase("POINTER") || type.indexOf("*") > 0
					|| type.indexOf("[]") > 0) {
				return Pointer.getPlatformSize();
			} else {
				throw new RuntimeException("Unknown type");
			}
		}

		/**
		 * Получение длины наибольшей выравниваемой структуры среди полей
		 * 
		 * @return Длина наибольшей выравниваемой структуры среди полей
		 * @throws NoSuchFieldException
		 * @throws IllegalAccessException
		 */
		private int getMaxAlignment() throws NoSuchFieldException,
				IllegalAccessException {
			int res = 0;

			// Перебор полей
			for (int i = 0; i < types.length; i++) {
				int len;

				// Если это поле типа STRUCT
				if (types[i].equalsIgnoreCase("STRUCT")) {
					// Получение поля по его имени
					Field field = this.getClass().getField(fields[i]);
					// Here a nested structure contributes its alignment and an ARRAY its full
					// length. The result only sizes the scratch buffer in serializeInt.
					Structure str = (Structure) field.get(this);

					// Получение выравнивания структуры (высокоуровнего, т.е.
					// учитывающего выравнивание полей)
					len = str.getAlignment();
				} else if (types[i].equalsIgnoreCase("ARRAY")) {
					// Получение поля по его имени
					Field field = this.getClass().getField(fields[i]);
					byte[] arr = (byte[]) field.get(this);
					len = arr.length;
				} else {
					len = getSimpleTypeLength(types[i]);
				}

				// Выбор наибольшего
				if (len > res) {
					res = len;
				}
			}

			return res;
		}

		/**
		 * Получение высокоуровневого выравнивания структуры (т.е. учитывающего
		 * выравнивание полей)
		 * 
		 * @return Высокоуровневое выравнивание структуры
		 * @throws NoSuchFieldException
		 * @throws IllegalAccessException
		 */
		private int getAlignment() throws NoSuchFieldException,
				IllegalAccessException {
			int res = 0;

			// Перебор полей
			for (int i = 0; i < types.length; i++) {
				// Поля типа STRUCT не рассматриваются
				if (!types[i].equalsIgnoreCase("STRUCT")) {
					int len;
					if (!types[i].equalsIgnoreCase("ARRAY")) {
						len = getSimpleTypeLength(types[i]);
					} else {
						// Получение поля по его имени
						Field field = this.getClass().getField(fields[i]);
						byte[] arr = (byte[]) field.get(this);
						// An ARRAY contributes its length modulo the pointer size. GUID.Data4 (8
						// bytes) gives 0 on either width, and PROV_ENUMALGS.szName (20 bytes)
						// gives 4 on 64-bit.
						len = arr.length % Pointer.getPlatformSize();
					}

					// Выбор наибольшего
					if (len > res) {
						res = len;
					}
				}
			}

			// Если нужно выровнять 0 байт
			if ((res == 0) && types.length > 0) {
				res = Pointer.getPlatformSize();
			}

			return res;
		}

		/**
		 * Получение статуса "упакованности" структуры
		 * 
		 * @return if (true) то структура упакована
		 */
		private boolean getPacked() {
			return packed;
		}

		/**
		 * Получение размера структуры с учётом выравнивания
		 * 
		 * @param structClass
		 *            Класс структуры
		 * @return Размер структуры
		 */
		public static int sizeOf(Class<?> structClass) {
			try {
				// The class needs an accessible no-argument constructor. Any failure returns 0,
				// which cannot be told apart from an empty structure.
				Structure s = (Structure) structClass.newInstance();
				return s.getSize();
			} catch (Exception ex) {
				return 0;
			}
		}

		/**
		 * Получение размера структуры с учётом выравнивания
		 * 
		 * @return Размер структуры
		 * @throws NoSuchFieldException
		 * @throws IllegalAccessException
		 */
		public int getSize() throws NoSuchFieldException, IllegalAccessException {
			// Worked size for CRYPTOAPI_BLOB on 64-bit: alignment is 8. cbData takes bytes 0..3,
			// pbData is padded to offset 8 and ends at 16, and the trailing pad keeps 16. On
			// 32-bit the alignment is 4 and the size is 4 + 4 = 8.
			int res = 0;

			// Определение размера структуры
			try {
				// This call always throws, because buf is null. The reported size is maxAlignment * fieldCount and
				// only sizes a scratch buffer. The real size is the offset reached by the second
				// pass. Both passes run in estimate mode, so sizing writes no field data and
				// allocates no native memory.
				serializeInt(this, null, 0, true);
			} catch (BufferTooSmallException ex) {
				res = ex.getNeededSize();
				byte[] buf = new byte[res];

				// Определение размера структуры
				try {
					res = serializeInt(this, buf, 0, true);
				} catch (BufferTooSmallException ex1) {
					throw new RuntimeException("Internal error");
				}
			}

			return res;
		}

		/**
		 * Получение числа полей в структуре
		 * 
		 * @return Число полей в структуре
		 * @throws NoSuchFieldException
		 * @throws IllegalAccessException
		 */
		public int getFieldsCount() throws NoSuchFieldException,
				IllegalAccessException {
			int res = 0;

			// Перебор полей
			for (int i = 0; i < types.length; i++) {
				// Если это поле типа STRUCT
				if (!types[i].equalsIgnoreCase("STRUCT")) {
					// Nested STRUCT fields are counted recursively by their own fields, not as
					// one.
					res++;
				} else {
					// Получение поля по его имени
					Field field = this.getClass().getField(fields[i]);
					Structure str = (Structure) field.get(this);

					// Получение числа полей структуры
					res += str.getFieldsCount();
				}
			}

			return res;
		}

		/**
		 * Запись байта в буфер
		 * 
		 * @param value
		 *            Значение
		 * @param buf
		 *            Буфер
		 * @param offset
		 *            Смещение в буфере
		 * @param estimate
		 *            if(true) операция производится в целях оценки необходимой длины
		 *            буфера
		 * @return Новое смещение
		 */
		private static int writeByte(byte value, byte[] buf, int offset,
				boolean estimate) {

			// All multi-byte values are stored little-endian whatever the platform. In estimate
			// mode only the offset advances.
			if (!estimate) {
				buf[offset] = value;
			}

			return (offset + 1);
		}

		/**
		 * Чтение байта из буфера
		 * 
		 * @param value
		 *            Значение
		 * @param buf
		 *            Буфер
		 * @param offset
		 *            Смещение в буфере
		 * @return Новое смещение
		 */
		private static int readByte(byte[] value, byte[] buf, int offset) {
			value[0] = buf[offset];

			return (offset + 1);
		}

		/**
		 * Запись слова в буфер
		 * 
		 * @param value
		 *            Значение
		 * @param buf
		 *            Буфер
		 * @param offset
		 *            Смещение в буфере
		 * @param estimate
		 *            if(true) операция производится в целях оценки необходимой длины
		 *            буфера
		 * @return Новое смещение
		 */
		private static int writeShort(short value, byte[] buf, int offset,
				boolean estimate) {
			if (!estimate) {
				buf[offset] = (byte) (value & 0xff);
				buf[offset + 1] = (byte) (value >> 8);
			}

			return (offset + 2);
		}

		/**
		 * Чтение слова из буфера
		 * 
		 * @param value
		 *            Значение
		 * @param buf
		 *            Буфер
		 * @param offset
		 *            Смещение в буфере
		 * @return Новое смещение
		 */
		private static int readShort(short[] value, byte[] buf, int offset) {
			// & 0xff stops a negative low byte from sign-extending into the high byte.
			value[0] = (short) (((buf[offset + 1] & 0xff) << 8) | (buf[offset] & 0xff));

			return (offset + 2);
		}

		/**
		 * Запись двойного слова в буфер
		 * 
		 * @param value
		 *            Значение
		 * @param buf
		 *            Буфер
		 * @param offset
		 *            Смещение в буфере
		 * @param estimate
		 *            if(true) операция производится в целях оценки необходимой длины
		 *            буфера
		 * @return Новое смещение
		 */
		private static int writeInt(int value, byte[] buf, int offset,
				boolean estimate) {
			if (!estimate) {
				buf[offset] = (byte) (value & 0xff);
				// value << 16 >> 24 isolates bits 8..15. The sign bits the arithmetic shift brings
				// in are cut off by the byte cast. 0x11223344 is stored as 44 33 22 11.
				buf[offset + 1] = (byte) (value << 16 >> 24);
				buf[offset + 2] = (byte) (value << 8 >> 24);
				buf[offset + 3] = (byte) (value >> 24);
			}

			return (offset + 4);
		}

		/**
		 * Чтение двойного слова из буфера
		 * 
		 * @param value
		 *            Значение
		 * @param buf
		 *            Буфер
		 * @param offset
		 *            Смещение в буфере
		 * @return Новое смещение
		 */
		private static int readInt(int[] value, byte[] buf, int offset) {
			value[0] = (((buf[offset + 3] & 0xff) << 24)
					| ((buf[offset + 2] & 0xff) << 16)
					| ((buf[offset + 1] & 0xff) << 8) | (buf[offset] & 0xff));

			return (offset + 4);
		}

		/**
		 * Запись учетверённого слова в буфер
		 * 
		 * @param value
		 *            Значение
		 * @param buf
		 *            Буфер
		 * @param offset
		 *            Смещение в буфере
		 * @param estimate
		 *            if(true) операция производится в целях оценки необходимой длины
		 *            буфера
		 * @return Новое смещение
		 */
		private static int writeInt64(long value, byte[] buf, int offset,
				boolean estimate) {
			if (!estimate) {
				buf[offset] = (byte) (value & 0xff);
				buf[offset + 1] = (byte) (value << 48 >> 56);
				buf[offset + 2] = (byte) (value << 40 >> 56);
				buf[offset + 3] = (byte) (value << 32 >> 56);
				buf[offset + 4] = (byte) (value << 24 >> 56);
				buf[offset + 5] = (byte) (value << 16 >> 56);
				buf[offset + 6] = (byte) (value << 8 >> 56);
				buf[offset + 7] = (byte) (value >> 56);
			}

			return (offset + 8);
		}

		/**
		 * Чтение учетверённого слова из буфера
		 * 
		 * @param value
		 *            Значение
		 * @param buf
		 *            Буфер
		 * @param offset
		 *            Смещение в буфере
		 * @return Новое смещение
		 */
		private static int readInt64(long[] value, byte[] buf, int offset) {
			// Each byte is cast to long before shifting. An int shift distance is masked to 5
			// bits, so << 32 on an int would not move the byte at all.
			value[0] = ((((long) (buf[offset + 3] & 0xff)) << 24) | (((long) (buf[offset + 2] & 0xff)) << 16)
					| (((long) (buf[offset + 1] & 0xff)) << 8)
					| ((long) (buf[offset] & 0xff)) | (((long) (buf[offset + 7] & 0xff)) << 56)
					| (((long) (buf[offset + 6] & 0xff)) << 48)
					| (((long) (buf[offset + 5] & 0xff)) << 40) | (((long) (buf[offset + 4] & 0xff)) << 32));

			return (offset + 8);
		}

		/**
		 * Запись указателя в буфер
		 * 
		 * @param value
		 *            Значение
		 * @param buf
		 *            Буфер
		 * @param offset
		 *            Смещение в буфере
		 * @param estimate
		 *            if(true) операция производится в целях оценки необходимой длины
		 *            буфера
		 * @return Новое смещение
		 */
		private static int writePointer(long value, byte[] buf, int offset,
				boolean estimate) {
			int psz = Pointer.getPlatformSize();

			// On 32-bit only 4 bytes are written and the upper half of the long is dropped. X64
			// and getPlatformSize() both come from native code and must agree on the width.
			if (!estimate) {
				buf[offset] = (byte) (value & 0xff);
				buf[offset + 1] = (byte) (value << 48 >> 56);
				buf[offset + 2] = (byte) (value << 40 >> 56);
				buf[offset + 3] = (byte) (value << 32 >> 56);

				if (X64) {
					buf[offset + 4] = (byte) (value << 24 >> 56);
					buf[offset + 5] = (byte) (value << 16 >> 56);
					buf[offset + 6] = (byte) (value << 8 >> 56);
					buf[offset + 7] = (byte) (value >> 56);
				}
			}

			return (offset + psz);
		}

		/**
		 * Чтение указателя из буфера
		 * 
		 * @param value
		 *            Значение
		 * @param buf
		 *            Буфер
		 * @param offset
		 *            Смещение в буфере
		 * @return Новое смещение
		 */
		private static int readPointer(long[] value, byte[] buf, int offset) {
			int psz = Pointer.getPlatformSize();

			if (X64) {
				value[0] = ((((long) (buf[offset + 3] & 0xff)) << 24) | (((long) (buf[offset + 2] & 0xff)) << 16)
						| (((long) (buf[offset + 1] & 0xff)) << 8)
						| ((long) (buf[offset] & 0xff)) | (((long) (buf[offset + 7] & 0xff)) << 56)
						| (((long) (buf[offset + 6] & 0xff)) << 48)
						| (((long) (buf[offset + 5] & 0xff)) << 40) | (((long) (buf[offset + 4] & 0xff)) << 32));
			} else {
				// The 32-bit read is zero-extended: bytes FF FF FF FF give 4294967295, not -1.
				value[0] = ((((long) (buf[offset + 3] & 0xff)) << 24) | (((long) (buf[offset + 2] & 0xff)) << 16)
						| (((long) (buf[offset + 1] & 0xff)) << 8) | ((long) (buf[offset] & 0xff)));
			}

			return (offset + psz);
		}

		/**
		 * Получение размера набора структур
		 * 
		 * @param in
		 *            Набор структур
		 * @return Размер набора структур, выраженный в байтах
		 * @throws NoSuchFieldException
		 * @throws IllegalAccessException
		 */
		private static int structuresSize(Structure[] in)
				throws NoSuchFieldException, IllegalAccessException {
			int total = 0;

			if (in == null) {
				return total;
			}

			for (int i = 0; i < in.length; i++) {
				total += in[i].getSize();
			}

			return total;

		}

		/**
		 * Увеличение смещения до значения, кратного alignment
		 * 
		 * @param size
		 *            Размер поля
		 * @param alignment
		 *            Выравнивание числа по кратности
		 * @param offset
		 *            Смещение в буфере для записи поля
		 * @return Выровненное смещение
		 */
		private static int seek(int size, int alignment, int offset) {
			// Rule: a field narrower than the alignment stays at the current offset. Any other
			// size, including 0, is padded up to a multiple of alignment. Examples: seek(4, 8, 4)
			// = 4, seek(8, 8, 4) = 8, and seek(0, 8, 13) = 16. The size-0 form gives the trailing
			// padding. alignment must be positive, because the loop takes res % alignment.
			int res = offset;

			// Если поле по размеру меньше выравнивания, то ему не
			// нужно выравнивание
			if ((size != 0) && (size < alignment)) {
				return res;
			}

			while (res % alignment != 0) {
				res++;
			}
			return res;
		}
		
		/**
		 * Получение указателя на структуру
		 * 
		 * @return Указатель на структуру
		 * @throws Exception
		 */
		public Pointer getPointer() throws Exception {
			// Освобождение существующего указателя
			if (selfPtr != null) {
				// The previous Pointer is passed to free() before a new one is made. An address
				// returned by an earlier getPointer() or getPointerValue() is not to be used
				// afterwards.
				selfPtr.free();
			}

			// Создание нового указателя
			return (selfPtr = Pointer.getInstance(serialize()));
		}

		/**
		 * Получение указателя на структуру
		 * 
		 * @param size
		 *            Минимальный размер сериализованной структуры
		 * @return Указатель на структуру
		 * @throws Exception
		 */
		public Pointer getPointer(int size) throws Exception {
			// Освобождение существующего указателя
			if (selfPtr != null) {
				selfPtr.free();
			}

			// Получение сериализованной структуры
			byte[] buf = serialize();

			// Дополнение сериализованного представления до требуемого размера
			if (size > buf.length) {
				// Arrays.copyOf pads with zeros: a 16-byte structure requested at 32 gets 16 zero
				// bytes appended. A size at or below the serialized length changes nothing.
				buf = Arrays.copyOf(buf, size);
			}

			// Создание нового указателя
			return (selfPtr = Pointer.getInstance(buf));
		}

		/**
		 * Получение значения указателя на структуру
		 * 
		 * @return Значение указателя на структуру
		 * @throws Exception
		 */
		public long getPointerValue() throws Exception {
			// Every call serializes again and replaces selfPtr, so each call returns a new
			// address.
			return getPointer().getValue();
		}

		/**
		 * Сериализация структуры
		 * 
		 * @return Сериализованная структура
		 * 
		 * @throws Exception
		 */
		public byte[] serialize() throws Exception {
			// The buffer is exactly getSize() bytes, the offset the sizing pass reached.
			byte[] buf = new byte[getSize()];

			serialize(this, buf, 0);

			return buf;
		}

		/**
		 * Сериализация структуры в буфер, расположенный по смещению offset
		 * 
		 * @param s
		 *            Структура
		 * @param buf
		 *            Буфер сериализации
		 * @param offset
		 *            Смещение в буфере сериализации
		 * @return Новое смещения в буфере сериализации
		 * @throws NoSuchFieldException
		 * @throws IllegalAccessException
		 * @throws BufferTooSmallException
		 */
		public static int serialize(Structure s, byte[] buf, int offset)
				throws NoSuchFieldException, IllegalAccessException,
				BufferTooSmallException {
			// buf must hold the structure starting at offset. Otherwise System.arraycopy throws
			// IndexOutOfBoundsException.
			return serializeInt(s, buf, offset, false);
		}

		/**
		 * Внутренняя реализация сериализации структуры в буфер, расположенный по
		 * смещению offset
		 * 
		 * @param s
		 *            Структура
		 * @param buf
		 *            Буфер сериализации
		 * @param offset
		 *            Смещение в буфере сериализации
		 * @param estimate
		 *            if(true) операция производится в целях оценки необходимой длины
		 *            буфера
		 * @return Новое смещения в буфере сериализации
		 * @throws NoSuchFieldException
		 * @throws IllegalAccessException
		 * @throws BufferTooSmallException
		 */
		private static int serializeInt(Structure s, byte[] buf, int offset,
				boolean estimate) throws NoSuchFieldException,
				IllegalAccessException, BufferTooSmallException {
			
			// Длина выравнивания структуры
			int alignment = s.getPacked() ? 1 : s.getAlignment();

			// Максимальное выравнивание среди полей
			int maxAlignment = s.getMaxAlignment();
			// Количество полей
			int fieldCount = s.getFieldsCount();
			// Бинарное представление структуры
			byte[] res = new byte[maxAlignment * fieldCount];
			
			// off counts from the start of this structure, not from offset, so padding is relative
			// to the structure's own start. The parent places a nested structure with seek before
			// the recursive call.
			int off = 0;

			// Проверки параметров
			if (buf == null) {
				throw new BufferTooSmallException(res.length);
			}

			// Если у структуры нет полей
			if (alignment == 0) {
				return offset;
			}

			// Перебор полей
			for (int i = 0; i < s.types.length; i++) {
				// Получение поля по его имени
				Field field = s.getClass().getField(s.fields[i]);

				// With alignment above 1, seek(1, ...) never moves. With alignment 1 every offset
				// already qualifies. Either way BYTE, CHAR and ARRAY bytes are stored with no
				// gaps.
				if (s.types[i].equalsIgnoreCase("BYTE") || s.types[i].equalsIgnoreCase("CHAR")) {
					off = seek(1, alignment, off);
					off = writeByte(field.getByte(s), res, off, estimate);
					off = seek(1, alignment, off);
				} else if (s.types[i].equalsIgnoreCase("ARRAY")) {
					byte[] arr = (byte[]) field.get(s);
					for (int j = 0; j < arr.length; j++) {
						off = seek(1, alignment, off);
						off = writeByte(arr[j], res, off, estimate);
						off = seek(1, alignment, off);
					}
				} else if (s.types[i].equalsIgnoreCase("WORD") || s.types[i].equalsIgnoreCase("WCHAR")) {
					// With an int field only the low 16 bits are written: 0x12345 is stored as
					// 0x2345.
					short t = field.getType() == int.class ? (short) field
							.getInt(s) : field.getShort(s);
					off = seek(2, alignment, off);
					off = writeShort(t, res, off, estimate);
					off = seek(2, alignment, off);
				} else if (s.types[i].equalsIgnoreCase("BOOL")) {
					// A BOOL is always written as 4 bytes holding 1 or 0.
					int t = field.getBoolean(s) ? 1 : 0;
					off = seek(4, alignment, off);
					off = writeInt(t, res, off, estimate);
					off = seek(4, alignment, off);
				} else if (s.types[i].equalsIgnoreCase("DWORD") || s.types[i].equalsIgnoreCase("INT")) {
					// With a long field only the low 32 bits are written.
					int t = field.getType() == long.class ? (int) field
							.getLong(s) : field.getInt(s);
					off = seek(4, alignment, off);
					off = writeInt(t, res, off, estimate);
					off = seek(4, alignment, off);
				} else if (s.types[i].equalsIgnoreCase("INT64")) {
					off = seek(8, alignment, off);
					off = writeInt64(field.getLong(s), res, off, estimate);
					off = seek(8, alignment, off);
				} else if (s.types[i].equalsIgnoreCase("HANDLE") || s.types[i].equalsIgnoreCase("POINTER")) {
					off = seek(Pointer.getPlatformSize(), alignment, off);
					off = writePointer(field.getLong(s), res, off, estimate);
					off = seek(Pointer.getPlatformSize(), alignment, off);
				} else if (s.types[i].equalsIgnoreCase("STRUCT")) {
					Structure str = (Structure) field.get(s);
					// A nested structure is aligned to its own alignment unless it is smaller than
					// that. FILETIME is 8 bytes with alignment 4, so it lands on a multiple of 4.
					// str.getSize() runs two full sizing passes of the child each time, so the
					// cost multiplies with nesting depth.
					off = seek(str.getSize(), str.getAlignment(), off);
					off = serializeInt(str, res, off, estimate);
				} else if (s.types[i].equalsIgnoreCase("STRUCT[]")) {
					// Вне режима оценки массив структур фактически
					// сериализуется в отдельный буфер
					Structure[] structs = (Structure[]) field.get(s);
					Pointer p = null;
					// A null array writes address 0. Elements are written back to back, each
					// taking its own getSize() bytes.
					if (!estimate && structs != null) {
						byte[] arr = new byte[structuresSize(structs)];
						int joffset = 0;
						for (int j = 0; j < structs.length; j++) {
							joffset = serialize(structs[j], arr, joffset);
						}
						p = Pointer.getInstance(arr);
						// Each non-estimating serialization allocates fresh native buffers and
						// appends them to pointers. They are released only by free(), so repeated
						// serialize() or getPointer() calls grow this list until then.
						s.pointers.add(p);
					}

					off = seek(Pointer.getPlatformSize(), alignment, off);
					off = writePointer(p == null ? 0 : p.getValue(), res, off, estimate);
					off = seek(Pointer.getPlatformSize(), alignment, off);
				} else if (s.types[i].equalsIgnoreCase("HANDLE[]")
						|| s.types[i].equalsIgnoreCase("POINTER[]")) {
					// Вне режима оценки массив указателей фактически
					// записывается в отдельный буфер
					Pointer p = null;
					// Outside estimation the long[] field must be non-null. Each entry takes
					// pointer width: 3 handles on 64-bit make a 24-byte buffer.
					if (!estimate) {
						long[] handles = (long[]) field.get(s);
						byte[] arr = new byte[handles.length
								* Pointer.getPlatformSize()];
						int joffset = 0;
						for (int j = 0; j < handles.length; j++) {
							joffset = writePointer(handles[j], arr, joffset, estimate);
						}
						p = Pointer.getInstance(arr);
						s.pointers.add(p);
					}

					off = seek(Pointer.getPlatformSize(), alignment, off);
					off = writePointer(p == null ? 0 : p.getValue(), res, off, estimate);
					off = seek(Pointer.getPlatformSize(), alignment, off);
				} else if (s.types[i].indexOf("*") > 0) {
					Pointer p = null;
					// Вне режима оценки создаётся указатель на данные поля
					if (!estimate) {
						// getPointer() on the nested structure replaces that structure's own
						// selfPtr. Any exception from it is swallowed and address 0 is written.
						if (s.types[i].equalsIgnoreCase("STRUCT*")) {
							Structure struct = (Structure) field.get(s);
							try {
								if (struct != null) {
									p = struct.getPointer();
								}
							} catch (Exception ex) {

							}
						} else if (s.types[i].equalsIgnoreCase("BYTE*")) {
							byte[] arr = (byte[]) field.get(s);
							// A null byte array or string writes address 0 instead of allocating.
							if (arr != null) {
								p = Pointer.getInstance(arr);
							}
						} else if (s.types[i].equalsIgnoreCase("STR*")) {
							String str = (String) field.get(s);
							if (str != null) {
								p = Pointer.getInstance(str, false);
							}
						} else if (s.types[i].equalsIgnoreCase("WSTR*")) {
							String str = (String) field.get(s);
							if (str != null) {
								p = Pointer.getInstance(str, true);
							}
						}

						// Добавление указателя в список вложенных указателей
						if (p != null) {
							s.pointers.add(p);
						}
					}
					off = seek(Pointer.getPlatformSize(), alignment, off);
					off = writePointer(p == null ? 0 : p.getValue(), res, off,
							estimate);
					off = seek(Pointer.getPlatformSize(), alignment, off);
				}
			}

			// Копирование содержимого результирующего массива в массив buf
			System.arraycopy(res, 0, buf, offset, off);
			// The trailing pad makes the returned offset the start of the next element when
			// structures are laid out back to back, as the STRUCT[] loops do with joffset.
			off = seek(0, alignment, off);

			return (offset + off);
		}

		/**
		 * Десериализация структуры
		 * 
		 * @param buf
		 *            Десериализуемая структура
		 * @throws Exception
		 */
		public void deserialize(byte[] buf) throws Exception {
			deserialize(this, buf, 0);
		}

		/**
		 * Десериализация структуры
		 * 
		 * @param pointer
		 *            Указатель, по которому располагается десериализуемая структура
		 * @throws Exception
		 */
		public void deserialize(Pointer pointer) throws Exception {
			deserialize(this, pointer.getContent(), 0);
			// The pointer is kept so that deserialize() can re-read the same memory. clone()
			// returns this same object after addReference(), so the != check recognises a pointer
			// that is already held.
			if (selfPtr != pointer) {
				if (selfPtr != null) {
					selfPtr.free();
				}
				selfPtr = pointer.clone();
			}
		}

		/**
		 * Десериализация структуры
		 * 
		 * @throws Exception
		 */
		public void deserialize() throws Exception {
			// selfPtr is set only by getPointer or deserialize(Pointer).
			if (selfPtr == null) {
				throw new IllegalStateException(
						"No internal pointer initialized");
			} else {
				deserialize(this, selfPtr.getContent(), 0);
			}
		}

		/**
		 * Десериализация структуры
		 * 
		 * @param nativePointer
		 *            Числовое значение указателя, по которому расположена структура
		 * @param size
		 *            Размер структуры
		 * @throws Exception
		 */
		public void deserialize(long nativePointer, int size) throws Exception {
			// The size goes with the address so the Pointer carries the structure length.
			Pointer p = Pointer.getInstance(nativePointer, size);
			deserialize(p);
		}

		/**
		 * Десериализация структуры из буфера, расположенного по смещению offset
		 * 
		 * @param s
		 *            Структура
		 * @param buf
		 *            Буфер десериализации
		 * @param offset
		 *            Смещение в буфере десериализации
		 * @return Новое смещения в буфере десериализации
		 * @throws NoSuchFieldException
		 * @throws IllegalAccessException
		 * @throws BufferTooSmallException
		 * @throws InstantiationException
		 */
		public static int deserialize(Structure s, byte[] buf, int offset)
				throws NoSuchFieldException, IllegalAccessException,
				BufferTooSmallException, InstantiationException {
			// Вспомогательный массив
			ArrayList<Long> ptrs = new ArrayList<Long>();

			// Длина выравнивания структуры
			int alignment = s.getPacked() ? 1 : s.getAlignment();

			int off = offset;

			// Перебор полей
			for (int i = 0; i < s.types.length; i++) {
				// Получение поля по его имени
				Field field = s.getClass().getField(s.fields[i]);

				if (s.types[i].equalsIgnoreCase("BYTE") || s.types[i].equalsIgnoreCase("CHAR")) {
					byte[] t = new byte[1];

					off = seek(1, alignment, off);
					off = readByte(t, buf, off);
					off = seek(1, alignment, off);

					field.setByte(s, t[0]);
				} else if (s.types[i].equalsIgnoreCase("ARRAY")) {
					// The existing array's length decides how many bytes are read. ARRAY fields
					// must be preallocated to the native length, as GUID.Data4 = new byte[8], and
					// are filled in place.
					byte[] arr = (byte[]) field.get(s);
					byte[] t = new byte[1];

					for (int j = 0; j < arr.length; j++) {
						off = seek(1, alignment, off);
						off = readByte(t, buf, off);
						off = seek(1, alignment, off);
						arr[j] = t[0];
					}

					field.set(s, arr);

				} else if (s.types[i].equalsIgnoreCase("WORD") || s.types[i].equalsIgnoreCase("WCHAR")) {
					short[] t = new short[1];

					off = seek(2, alignment, off);
					off = readShort(t, buf, off);
					off = seek(2, alignment, off);

					if (field.getType() == int.class) {
						// A 16-bit value read into an int field is sign-extended: 0x8000 becomes
						// -32768.
						field.setInt(s, t[0]);
					} else {
						field.setShort(s, t[0]);
					}
				} else if (s.types[i].equalsIgnoreCase("BOOL")) {
					int[] t = new int[1];

					off = seek(4, alignment, off);
					off = readInt(t, buf, off);
					off = seek(4, alignment, off);

					// Only a positive value reads back as true. 0 and negative values give false.
					field.setBoolean(s, (t[0] > 0));
				} else if (s.types[i].equalsIgnoreCase("DWORD") || s.types[i].equalsIgnoreCase("INT")) {
					int[] t = new int[1];

					off = seek(4, alignment, off);
					off = readInt(t, buf, off);
					off = seek(4, alignment, off);

					if (field.getType() == long.class) {
						field.setLong(s, t[0]);
					} else {
						field.setInt(s, t[0]);
					}
				} else if (s.types[i].equalsIgnoreCase("INT64")) {
					long[] t = new long[1];

					off = seek(8, alignment, off);
					off = readInt64(t, buf, off);
					off = seek(8, alignment, off);

					field.setLong(s, t[0]);
				} else if (s.types[i].equalsIgnoreCase("HANDLE") || s.types[i].equalsIgnoreCase("POINTER")) {
					long[] t = new long[1];

					off = seek(Pointer.getPlatformSize(), alignment, off);
					off = readPointer(t, buf, off);
					off = seek(Pointer.getPlatformSize(), alignment, off);

					field.setLong(s, t[0]);
				} else if (s.types[i].equalsIgnoreCase("STRUCT")) {
					Structure str = (Structure) field.get(s);

					// The existing nested instance is decoded in place, so STRUCT fields must be
					// non-null.
					off = seek(str.getSize(), str.getAlignment(), off);
					off = deserialize(str, buf, off);
					field.set(s, str);
				} else if (s.types[i].equalsIgnoreCase("STRUCT[]")
						|| s.types[i].equalsIgnoreCase("HANDLE[]")
						|| s.types[i].equalsIgnoreCase("POINTER[]")) {
					long[] t = new long[1];

					off = seek(Pointer.getPlatformSize(), alignment, off);
					off = readPointer(t, buf, off);
					off = seek(Pointer.getPlatformSize(), alignment, off);

					// Фиксация указателя
					ptrs.add(new Long(t[0]));

				} else if (s.types[i].indexOf("*") > 0) {
					long[] t = new long[1];

					off = seek(Pointer.getPlatformSize(), alignment, off);
					off = readPointer(t, buf, off);
					off = seek(Pointer.getPlatformSize(), alignment, off);

					if (s.types[i].equalsIgnoreCase("STRUCT*")) {
						Structure struct = (Structure) field.get(s);
						// The existing instance's getSize() bytes are read from the address and
						// decoded into that instance, which must be non-null.
						Pointer p = Pointer.getInstance(t[0],
								struct.getSize());
						byte[] arr = p.getContent();
						deserialize(struct, arr, 0);
					} else if (s.types[i].equalsIgnoreCase("STR*")) {
						// No length is passed for strings; only the address is given.
						Pointer p = Pointer.getInstance(t[0]);
						String str = p.getContentAsString(false);
						field.set(s, str);
					} else if (s.types[i].equalsIgnoreCase("WSTR*")) {
						Pointer p = Pointer.getInstance(t[0]);
						String str = p.getContentAsString(true);
						field.set(s, str);
					} else if (s.types[i].equalsIgnoreCase("BYTE*")) {
						// Фиксация указателя
						ptrs.add(new Long(t[0]));
					}
					
				}
			}

			// Выравнивание в конце структуры
			off = seek(0, alignment, off);

			// Извлечение значений, на которые ссылаются указатели
			int k = 0;
			// Second pass. A length field can come after its pointer field in the layout
			// (CERT_CONTEXT lists pbCertEncoded before cbCertEncoded), so pointed-to data is read
			// only after every fixed field is filled. Addresses are taken from ptrs in field
			// order. The types that add to ptrs in the first loop and the types that consume them
			// here must stay the same set, or k hands an address to the wrong field.
			for (int i = 0; i < s.types.length; i++) {
				// Получение поля по его имени
				Field field = s.getClass().getField(s.fields[i]);

				if (s.types[i].equalsIgnoreCase("STRUCT[]")) {
					long t = ptrs.get(k++);

					Class<?> ct = field.getType().getComponentType();
					Structure sample = (Structure) ct.newInstance();
					int structSize = sample.getSize();

					// The helper field holds the element count, so the content is count * element size
					// bytes. The element class needs a public no-argument constructor for
					// ct.newInstance().
					Pointer p = Pointer.getInstance(t, s.getFieldLengthByHelper(s.fields[i]) * structSize);
					byte[] arr = p.getContent();
					int joffset = 0;
					int n = (arr.length / structSize);
					Structure[] structs = (Structure[]) Array.newInstance(ct,
							n);
					for (int j = 0; j < n; j++) {
						structs[j] = (Structure) ct.newInstance();
						joffset = deserialize(structs[j], arr, joffset);
					}
					field.set(s, structs);
				} else if (s.types[i].equalsIgnoreCase("HANDLE[]")
						|| s.types[i].equalsIgnoreCase("POINTER[]")) {
					long t = ptrs.get(k++);
					// The helper field holds the entry count: count * pointer width bytes.
					Pointer p = Pointer.getInstance(t, s.getFieldLengthByHelper(s.fields[i]) * Pointer.getPlatformSize());
					long[] temp = new long[1];
					byte[] arr = p.getContent();
					int joffset = 0;

					int n = (arr.length / Pointer.getPlatformSize());
					long[] handles = new long[n];

					for (int j = 0; j < n; j++) {
						joffset = readPointer(temp, arr, joffset);
						handles[j] = temp[0];
					}

					field.set(s, handles);
				} else if (s.types[i].equalsIgnoreCase("BYTE*")) {
					long t = ptrs.get(k++);
					Pointer p = Pointer.getInstance(t, s.getFieldLengthByHelper(s.fields[i]));

					byte[] arr = p.getContent();
					field.set(s, arr);

				}
			}

			return off;
		}
	}

	/**
	 * Внутренний класс, используемый для представления некоторых массивов
	 * структур
	 */
	public static class StructArray extends Structure {
		// Элементы массива структур
		public Structure[] values;

		/**
		 * Конструктор
		 * 
		 * @param values
		 *            Элементы массива структур
		 */
		public StructArray(Structure[] values) {
			super(new String[] { "STRUCT[] values" });
			setValues(values);
		}

		/**
		 * Получение элементов массива структур
		 * 
		 * @return Элементы массива структур
		 */
		public Structure[] getValues() {
			return values;
		}

		/**
		 * Установка значений элементов массива структур
		 * 
		 * @param values
		 *            Значения элементы массива структур
		 */
		public void setValues(Structure[] values) {
			this.values = values;
		}
	}

	/**
	 * API класс, использующийся для определения размера и конкретного набора
	 * данных, скрываемых объектом CRYPTOAPI_BLOB
	 */
	public static class CRYPTOAPI_BLOB extends Structure {

		public int cbData;
		public byte[] pbData;

		public CRYPTOAPI_BLOB() {
			// Subclasses share this descriptor. getField also finds the inherited public fields,
			// so the empty subclasses below need no code.
			super(new String[] { "DWORD cbData", "BYTE* pbData" },
					new String[] { "pbData=cbData" });
		}

	}

	public static class CRYPT_INTEGER_BLOB extends CRYPTOAPI_BLOB {

	}

	public static class CRYPT_UINT_BLOB extends CRYPTOAPI_BLOB {

	}

	public static class CRYPT_OBJID_BLOB extends CRYPTOAPI_BLOB {

	}

	public static class CERT_NAME_BLOB extends CRYPTOAPI_BLOB {

	}

	public static class CERT_RDN_VALUE_BLOB extends CRYPTOAPI_BLOB {

	}

	public static class CERT_BLOB extends CRYPTOAPI_BLOB {

	}

	public static class CRL_BLOB extends CRYPTOAPI_BLOB {

	}

	public static class DATA_BLOB extends CRYPTOAPI_BLOB {

	}

	public static class CRYPT_DATA_BLOB extends CRYPTOAPI_BLOB {

	}

	public static class CRYPT_HASH_BLOB extends CRYPTOAPI_BLOB {

	}

	public static class CRYPT_DIGEST_BLOB extends CRYPTOAPI_BLOB {

	}

	public static class CRYPT_DER_BLOB extends CRYPTOAPI_BLOB {

	}

	public static class CRYPT_ATTR_BLOB extends CRYPTOAPI_BLOB {

	}

	/**
	 * API класс, использующийся для определения размера и конкретного набора
	 * данных, скрываемых объектом CRYPT_BIT_BLOB
	 */
	public static class CRYPT_BIT_BLOB extends Structure {
		public int cbData; // Размер данных в байтах
		public byte[] pbData; // Данные
		public int cUnusedBits; // Количество бит в байте, не используемых после
								// cbData

		public CRYPT_BIT_BLOB() {
			super(new String[] { "DWORD cbData", "BYTE* pbData",
					"DWORD cUnusedBits" }, new String[] { "pbData=cbData" });
		}
	}

	/**
	 * API класс, использующийся для определения размера и конкретного набора
	 * данных, скрываемых объектом CRYPT_ALGORITHM_IDENTIFIER
	 */
	public static class CRYPT_ALGORITHM_IDENTIFIER extends Structure {
		public String pszObjId = ""; // Строка, которая содержит OID,
										// идентифицирующий алгоритм
		public CRYPT_OBJID_BLOB Parameters = new CRYPT_OBJID_BLOB(); // Структура,
																	// содержащая
																	// дополнительные
																	// параметры
																	// алгоритма

		public CRYPT_ALGORITHM_IDENTIFIER() {
			super(new String[] { "STR* pszObjId", "STRUCT Parameters" });
		}
	}

	/**
	 * API класс, использующийся для определения размера и конкретного набора
	 * данных, скрываемых объектом CERT_PUBLIC_KEY_INFO
	 */
	public static class CERT_PUBLIC_KEY_INFO extends Structure {
		public CRYPT_ALGORITHM_IDENTIFIER Algorithm = new CRYPT_ALGORITHM_IDENTIFIER(); // Структура,
																						// которая
																						// содержит
																						// OID
																						// и
																						// алгоритма
		public CRYPT_BIT_BLOB PublicKey = new CRYPT_BIT_BLOB(); // Структура,
																// которая
																// содержит
																// открытый
																// ключ пользователя

		public CERT_PUBLIC_KEY_INFO() {
			super(new String[] { "STRUCT Algorithm", "STRUCT PublicKey" });
		}
	}

	/**
	 * API класс, использующийся для определения размера и конкретного набора
	 * данных, скрываемых объектом CERT_EXTENSION
	 */
	public static class CERT_EXTENSION extends Structure {
		public String pszObjId = ""; // Идентификатор объекта для расширения,
										// представленный как строка.
		public boolean fCritical = false; // Признак, показывающий является ли
											// расширение критическим
		public CRYPT_OBJID_BLOB Value = new CRYPT_OBJID_BLOB(); // Определяемые
																// расширения

		public CERT_EXTENSION() {
			super(new String[] { "STR* pszObjId", "BOOL fCritical",
					"STRUCT Value" });
		}
	}

	/**
	 * API класс, использующийся для определения размера и конкретного набора
	 * данных, скрываемых объектом FILETIME
	 */
	public static class FILETIME extends Structure {
		public int dwLowDateTime; // Число интервалов 100-hh времени, прошедшее с
									// 1601
		public int dwHighDateTime;

		public FILETIME() {
			super(new String[] { "DWORD dwLowDateTime", "DWORD dwHighDateTime" });
		}
	}

	/**
	 * API класс, использующийся для определения размера и конкретного набора
	 * данных, скрываемых объектом CERT_INFO
	 */
	public static class CERT_INFO extends Structure {
		public int dwVersion; // Версия сертификата
		public CRYPT_INTEGER_BLOB SerialNumber = new CRYPT_INTEGER_BLOB(); // Серийный
																			// номер
																			// сертификата
		public CRYPT_ALGORITHM_IDENTIFIER SignatureAlgorithm = new CRYPT_ALGORITHM_IDENTIFIER(); // Алгоритм,
																									// используемый
																									// для
																									// подписи
		public CERT_NAME_BLOB Issuer = new CERT_NAME_BLOB(); // Издатель
		public FILETIME NotBefore = new FILETIME(); // Дата, когда сертификат
													// вступил в действие
		public FILETIME NotAfter = new FILETIME(); // Дата, когда сертификат
													// прекращает действие
		public CERT_NAME_BLOB Subject = new CERT_NAME_BLOB(); // Информация об
																// объекте,
																// которому
																// выдан
																// сертификат
		public CERT_PUBLIC_KEY_INFO SubjectPublicKeyInfo = new CERT_PUBLIC_KEY_INFO(); // Информация
																						// об
																						// алгоритме,
																						// который
																						// сформировал
																						// открытый
																						// ключ
		public CRYPT_BIT_BLOB IssuerUniqueId = new CRYPT_BIT_BLOB(); // Уникальный
																		// идентификатор
																		// издателя
		public CRYPT_BIT_BLOB SubjectUniqueId = new CRYPT_BIT_BLOB(); // Уникальный
																		// идентификатор
																		// субъекта
		public int cExtension; // Количество расширений
		public CERT_EXTENSION[] rgExtension; // Список расширений

		public CERT_INFO() {
			// On deserialization rgExtension's data is read using cExtension through the helper
			// mapping.
			super(new String[] { "DWORD dwVersion", "STRUCT SerialNumber",
					"STRUCT SignatureAlgorithm", "STRUCT Issuer",
					"STRUCT NotBefore", "STRUCT NotAfter", "STRUCT Subject",
					"STRUCT SubjectPublicKeyInfo", "STRUCT IssuerUniqueId",
					"STRUCT SubjectUniqueId", "DWORD cExtension",
					"STRUCT[] rgExtension" },
					new String[] { "rgExtension=cExtension" });
		}
	}

	/**
	 * API класс, использующийся для определения размера и конкретного набора
	 * данных, скрываемых объектом CRL_ENTRY
	 */
	public static class CRL_ENTRY extends Structure {
		public CRYPT_INTEGER_BLOB SerialNumber = new CRYPT_INTEGER_BLOB(); // Структура,
																			// содержащая
																			// серийный
																			// номер
																			// аннулированного
																			// сертификата
		public FILETIME RevocationDate = new FILETIME(); // Дата аннулирования
		public int cExtension; // Количество расширений
		public CERT_EXTENSION[] rgExtension; // Список расширений

		public CRL_ENTRY() {
			super(new String[] { "STRUCT SerialNumber",
					"STRUCT RevocationDate", "DWORD cExtension",
					"STRUCT[] rgExtension" },
					new String[] { "rgExtension=cExtension" });
		}
	}

	/**
	 * API класс, использующийся для определения размера и конкретного набора
	 * данных, скрываемых объектом CRL_INFO
	 */
	public static class CRL_INFO extends Structure {
		public int dwVersion; // Версия списка аннулированных сертификатов
		public CRYPT_ALGORITHM_IDENTIFIER SignatureAlgorithm = new CRYPT_ALGORITHM_IDENTIFIER(); // Алгоритм,
																									// используемый
																									// для
																									// подписи
		public CERT_NAME_BLOB Issuer = new CERT_NAME_BLOB(); // Издатель
		public FILETIME ThisUpdate = new FILETIME();
		public FILETIME NextUpdate = new FILETIME();
		public int cCRLEntry; // Количество записей в списке
		public CRL_ENTRY[] rgCRLEntry; // Записи списка
		public int cExtension; // Количество расширений
		public CERT_EXTENSION[] rgExtension; // Список расширений

		public CRL_INFO() {
			super(new String[] { "DWORD dwVersion",
					"STRUCT SignatureAlgorithm", "STRUCT Issuer",
					"STRUCT ThisUpdate", "STRUCT NextUpdate", "DWORD cCRLEntry",
					"STRUCT[] rgCRLEntry", "DWORD cExtension",
					"STRUCT[] rgExtension" }, new String[] {
					"rgCRLEntry=cCRLEntry", "rgExtension=cExtension" });
		}
	}

	/**
	 * API класс, использующийся для определения размера и конкретного набора
	 * данных, скрываемых объектом CERT_CONTEXT
	 */
	public static class CERT_CONTEXT extends Structure {
		public int dwCertEncodingType; // Тип кодировки сертификата
		public byte[] pbCertEncoded; // Буфер содержащий закодированный
										// сертификат
		public int cbCertEncoded; // Размер буфера
		public CERT_INFO pCertInfo = new CERT_INFO(); // Дополнительная
														// информация
		public long hCertStore; // Хэндл

		public CERT_CONTEXT() {
			// The descriptor order, not Java declaration order, fixes the layout, since fields are
			// found by name. pbCertEncoded precedes its length cbCertEncoded here.
			super(new String[] { "DWORD dwCertEncodingType",
					"BYTE* pbCertEncoded", "DWORD cbCertEncoded",
					"STRUCT* pCertInfo", "HANDLE hCertStore" },
					new String[] { "pbCertEncoded=cbCertEncoded" });
		}
	}

	/**
	 * API класс, использующийся для определения размера и конкретного набора
	 * данных, скрываемых объектом CRL_CONTEXT
	 */
	public static class CRL_CONTEXT extends Structure {
		public int dwCertEncodingType; // Тип кодировки списка аннулированных
										// сертификатов
		public byte[] pbCrlEncoded; // Буфер, содержащий закодированный список
									// аннулированных сертификатов
		public int cbCrlEncoded; // Размер буфера
		public CRL_INFO pCrlInfo = new CRL_INFO(); // Список аннулированных
													// сертификатов
		public long hCertStore; // Хэндл

		public CRL_CONTEXT() {
			super(new String[] { "DWORD dwCertEncodingType",
					"BYTE* pbCrlEncoded", "DWORD cbCrlEncoded",
					"STRUCT* pCrlInfo", "HANDLE hCertStore" },
					new String[] { "pbCrlEncoded=cbCrlEncoded" });
		}
	}

	/**
	 * API класс, использующийся для определения размера и конкретного набора
	 * данных, скрываемых объектом CERT_SYSTEM_STORE_INFO
	 */
	public static class CERT_SYSTEM_STORE_INFO extends Structure {
		public int cbSize; // Размер структуры

		public CERT_SYSTEM_STORE_INFO() {
			super(new String[] { "DWORD cbSize" });
		}
	}

	/**
	 * API класс, использующийся для определения размера и конкретного набора
	 * данных, скрываемых объектом CERT_PHYSICAL_STORE_INFO
	 */
	public static class CERT_PHYSICAL_STORE_INFO extends Structure {
		public int cbSize; // Размер структуры
		public String pszOpenStoreProvider = ""; // Тип поставщика службы
													// хранилища
		public int dwOpenEncodingType; // Тип кодировки
		public int dwOpenFlags; // Флаг
		public CRYPT_DATA_BLOB OpenParameters = new CRYPT_DATA_BLOB(); // Дополнительные
																		// параметры
		public int dwFlags; // Флаги хранилищ
		public int dwPriority; // Приоритет хранилища

		public CERT_PHYSICAL_STORE_INFO() {
			super(new String[] { "DWORD cbSize", "STR* pszOpenStoreProvider",
					"DWORD dwOpenEncodingType", "DWORD dwOpenFlags",
					"STRUCT OpenParameters", "DWORD dwFlags", "DWORD dwPriority" });
		}
	}

	/**
	 * API класс, использующийся для определения размера и конкретного набора
	 * данных, скрываемых объектом CRYPT_ATTRIBUTE
	 */
	public static class CRYPT_ATTRIBUTE extends Structure {
		public String pszObjId = ""; // Идентификатор объекта атрибута
		public int cValue; // Количество объектов данных
		public CRYPT_ATTR_BLOB[] rgValue; // Данные атрибута

		public CRYPT_ATTRIBUTE() {
			super(new String[] { "STR* pszObjId", "DWORD cValue",
					"STRUCT[] rgValue" }, new String[] { "rgValue=cValue" });
		}
	}

	/**
	 * API класс, использующийся для определения размера и конкретного набора
	 * данных, скрываемых объектом CRYPT_SIGN_MESSAGE_PARA
	 */
	public static class CRYPT_SIGN_MESSAGE_PARA extends Structure {
		public int cbSize; // Размер структуры
		public int dwMsgEncodingType; // Тип кодировки, используемый для
										// кодирования сообщений
		public CERT_CONTEXT pSigningCert = new CERT_CONTEXT(); // Первый
																// сертификат,
																// используемый
																// в подписи
		public CRYPT_ALGORITHM_IDENTIFIER HashAlgorithm = new CRYPT_ALGORITHM_IDENTIFIER(); // Алгоритм
																							// хэширования,
																							// используемый
																							// для
																							// создания
																							// подписи
		public long pvHashAuxInfo; // Дополнительные данные
		public int cMsgCert; // Сертификаты и удостоверения подписавшихся,
								// которые включаются в закодированное сообщение
		public long[] rgpMsgCert;
		public int cMsgCrl; // Закодированные CRL, которые включаются с подписью
		public long[] rgpMsgCrl;
		public int cAuthAttr; // Подписанные атрибуты, которые включаются с
								// закодированным подписанным содержимым
		public CRYPT_ATTRIBUTE[] rgAuthAttr;
		public int cUnauthAttr; // Неподписанные атрибуты, которые включаются с
								// закодированным подписанным содержимым
		public CRYPT_ATTRIBUTE[] rgUnauthAttr;
		public int dwFlags; // Поле флагов
		public int dwInnerContentType; // Когда тип значения используется для
										// типа сообщения
										// CMSG_SIGNED_AND_ENVELOPED
		public CRYPT_ALGORITHM_IDENTIFIER HashEncryptionAlgorithm = new CRYPT_ALGORITHM_IDENTIFIER(); // Алгоритм
																										// шифрования
																										// хэша
		public long pvHashEncryptionAuxInfo; // Дополнительные данные для
												// алгоритма шифрования хэша

		public CRYPT_SIGN_MESSAGE_PARA() {
			super(new String[] { "DWORD cbSize", "DWORD dwMsgEncodingType",
					"STRUCT* pSigningCert", "STRUCT HashAlgorithm",
					"POINTER pvHashAuxInfo", "DWORD cMsgCert",
					"POINTER[] rgpMsgCert", "DWORD cMsgCrl",
					"POINTER[] rgpMsgCrl", "DWORD cAuthAttr",
					"STRUCT[] rgAuthAttr", "DWORD cUnauthAttr",
					"STRUCT[] rgUnauthAttr", "DWORD dwFlags",
					"DWORD dwInnerContentType",
					"STRUCT HashEncryptionAlgorithm",
					"POINTER pvHashEncryptionAuxInfo" }, new String[] {
					"rgpMsgCert=cMsgCert", "rgpMsgCrl=cMsgCrl",
					"rgAuthAttr=cAuthAttr", "rgUnauthAttr=cUnauthAttr" });
		}
	}

	/**
	 * API класс, использующийся для определения размера и конкретного набора
	 * данных, скрываемых объектом CRYPT_DECRYPT_MESSAGE_PARA
	 */
	public static class CRYPT_DECRYPT_MESSAGE_PARA extends Structure {
		public int cbSize; // Размер структуры
		public int dwMsgAndCertEncodingType; // Тип шифрования сообщения и
												// сертификата
		public int cCertStore; // Количество хранилищ сертификатов
		public long[] rghCertStore; // Хранилища сертификатов, доступные для
									// использования при декодировании
		public int dwFlags; // Флаги

		public CRYPT_DECRYPT_MESSAGE_PARA() {
			super(new String[] { "DWORD cbSize",
					"DWORD dwMsgAndCertEncodingType", "DWORD cCertStore",
					"HANDLE[] rghCertStore", "DWORD dwFlags" },
					new String[] { "rghCertStore=cCertStore" });
		}
	}

	/**
	 * API класс, использующийся для определения размера и конкретного набора
	 * данных, скрываемых объектом GUID
	 */
	public static class GUID extends Structure {
		public int Data1;
		public short Data2;
		public short Data3;
		public byte[] Data4 = new byte[8];

		public GUID() {
			// Worked size on either width: 4 + 2 + 2 + 8 = 16 bytes. Alignment 4 comes from Data1,
			// because Data4 contributes 8 modulo the pointer size, which is 0.
			super(new String[] { "DWORD Data1", "WORD Data2", "WORD Data3",
					"ARRAY Data4" });
		}
	}

	/**
	 * API класс, использующийся для определения размера и конкретного набора
	 * данных, скрываемых объектом CRYPT_OID_FUNC_ENTRY
	 */
	public static class CRYPT_OID_FUNC_ENTRY extends Structure {
		public String pszOID = ""; // Значение OID, которое ссылается на функцию
		public long pvFuncAddr = 0; // Адрес функции

		public CRYPT_OID_FUNC_ENTRY() {
			super(new String[] { "STR* pszOID", "POINTER pvFuncAddr" });
		}
	}

	/**
	 * API класс, использующийся для определения размера и конкретного набора
	 * данных, скрываемых объектом PCRYPT_OID_FUNC_ENTRY
	 */
	public static class PCRYPT_OID_FUNC_ENTRY extends Structure {
		public CRYPT_OID_FUNC_ENTRY[] rgFuncEntry; // Адреса функций,
													// зарегистрированных для
													// этого OID
													// функции

		public PCRYPT_OID_FUNC_ENTRY() {
			super(new String[] { "STRUCT[] rgFuncEntry" });
		}
	}

	/**
	 * API класс, использующийся для определения размера и конкретного набора
	 * данных, скрываемых объектом CERT_ISSUER_SERIAL_NUMBER
	 */
	public static class CERT_ISSUER_SERIAL_NUMBER extends Structure {
		public CERT_NAME_BLOB Issuer = new CERT_NAME_BLOB(); // Эмитент
		public CRYPT_INTEGER_BLOB SerialNumber = new CRYPT_INTEGER_BLOB(); // Серийный
																			// номер

		public CERT_ISSUER_SERIAL_NUMBER() {
			super(new String[] { "STRUCT Issuer", "STRUCT SerialNumber" });
		}
	}

	/**
	 * API класс, использующийся для определения размера и конкретного набора
	 * данных, скрываемых объектом CTL_USAGE
	 */
	public static class CTL_USAGE extends Structure {
		public int cUsageIdentifier; // Количество идентификаторов использования
										// объектов
		public long[] rgpszUsageIdentifier;

		public CTL_USAGE() {
			super(new String[] { "DWORD cUsageIdentifier",
					"POINTER[] rgpszUsageIdentifier" }, new String[] { "rgpszUsageIdentifier=cUsageIdentifier" });
		}
	}

	public static class CERT_ENHKEY_USAGE extends CTL_USAGE {

	}

	/**
	 * API класс, использующийся для определения размера и конкретного набора
	 * данных, скрываемых объектом CERT_RDN_ATTR
	 */
	public static class CERT_RDN_ATTR extends Structure {
		public String pszObjId = ""; // Идентификатор объекта атрибута
		public int dwValueType; // Тип данных, содержащееся в значении члена
		public CERT_RDN_VALUE_BLOB Value = new CERT_RDN_VALUE_BLOB(); // Значение
																		// члена
																		// атрибута
																		// RDN

		public CERT_RDN_ATTR() {
			super(new String[] { "STR* pszObjId", "DWORD dwValueType",
					"STRUCT Value" });
		}
	}

	/**
	 * API класс, использующийся для определения размера и конкретного набора
	 * данных, скрываемых объектом CERT_RDN
	 */
	public static class CERT_RDN extends Structure {
		public int cRDNAttr; // Количество элементов структуры, адресуемых
								// указателем
		public CERT_RDN_ATTR[] rgRDNAttr; // Атрибуты RDN

		public CERT_RDN() {
			super(new String[] { "DWORD cRDNAttr", "STRUCT[] rgRDNAttr" },
					new String[] { "rgRDNAttr=cRDNAttr" });
		}
	}

	/**
	 * API класс, использующийся для определения размера и конкретного набора
	 * данных, скрываемых объектом CERT_SYSTEM_STORE_RELOCATE_PARA
	 */
	public static class CERT_SYSTEM_STORE_RELOCATE_PARA extends Structure {
		public long pvBase; // Позиция в памяти, в которой нужно размещать
							// хранилище сертификатов
		public long pvSystemStore; // Обозначение системного хранилища для
									// загрузки

		public CERT_SYSTEM_STORE_RELOCATE_PARA() {
			super(new String[] { "POINTER pvBase", "POINTER pvSystemStore" });
		}
	}

	/**
	 * API класс, использующийся для определения размера и конкретного набора
	 * данных, скрываемых объектом CRYPT_KEY_PROV_PARAM
	 */
	public static class CRYPT_KEY_PROV_PARAM extends Structure {
		public int dwParam; // Параметр, который устанавливается
		public byte[] pbData; // Данные параметра
		public int cbData; // Размер данных параметра
		public int dwFlags; // Флаги

		public CRYPT_KEY_PROV_PARAM() {
			super(new String[] { "DWORD dwParam", "BYTE* pbData",
					"DWORD cbData", "DWORD dwFlags" }, new String[] { "pbData=cbData" });
		}
	}

	/**
	 * API класс, использующийся для определения размера и конкретного набора
	 * данных, скрываемых объектом CRYPT_KEY_PROV_INFO
	 */
	public static class CRYPT_KEY_PROV_INFO extends Structure {
		public String pwszContainerName = ""; // Имя контейнера закрытого ключа
		public String pwszProvName = ""; // Имя службы CSP
		public int dwProvType; // Тип поставщика для службы CSP
		public int dwFlags; // Флаги
		public int cProvParam; // Размер массива
		public CRYPT_KEY_PROV_PARAM[] rgProvParam; // Набор дополнительных
													// параметров к функциям
		public int dwKeySpec; // Спецификации ключа

		public CRYPT_KEY_PROV_INFO() {
			super(new String[] { "WSTR* pwszContainerName",
					"WSTR* pwszProvName", "DWORD dwProvType", "DWORD dwFlags",
					"DWORD cProvParam", "STRUCT[] rgProvParam",
					"DWORD dwKeySpec" }, new String[] { "rgProvParam=cProvParam" });
		}
	}

	/**
	 * API класс, используемые для определения версии используемой
	 * операционной системы
	 */
	public static class OSVERSIONINFO extends Structure {
		public int dwOSVersionInfoSize;
		public int dwMajorVersion;
		public int dwMinorVersion;
		public int dwBuildNumber;
		public int dwPlatformId;
		public byte[] szCSDVersion = new byte[256];

		public OSVERSIONINFO() {
			// szCSDVersion's preallocated 256 bytes fix the ARRAY length. 256 modulo the pointer
			// size is 0, so alignment comes from the DWORDs.
			super(new String[] { "DWORD dwOSVersionInfoSize",
					"DWORD dwMajorVersion", "DWORD dwMinorVersion",
					"DWORD dwBuildNumber", "DWORD dwPlatformId",
					"ARRAY szCSDVersion" });
		}
	}

	public static class HMAC_INFO extends Structure {
		public int HashAlgid;
		public byte[] pbInnerString;
		public int cbInnerString;
		public byte[] pbOuterString;
		public int cbOuterString;

		public HMAC_INFO() {
			super(new String[] { "DWORD HashAlgid", "BYTE* pbInnerString",
					"DWORD cbInnerString", "BYTE* pbOuterString",
					"DWORD cbOuterString" }, new String[] { "pbInnerString=cbInnerString",
					"pbOuterString=cbOuterString" });
		}
	}

	public static class PROV_ENUMALGS extends Structure {
		public int aiAlgid;
		public int dwBitLen;
		public int dwNameLen;
		public byte[] szName = new byte[20];

		public PROV_ENUMALGS() {
			super(new String[] { "DWORD aiAlgid", "DWORD dwBitLen",
					"DWORD dwNameLen", "ARRAY szName" });
		}
	}

	/**
	 * API класс, содержащий входной или выходной буфер
	 */
	public static class NCryptBuffer extends Structure {
		public int cbBuffer; // Размер, в байтах, входного или выходного буфера,
								// на который указывает член pvBuffer
		public int BufferType; // Тип данных
		public long pvBuffer; // Указатель на входной или выходной буфер

		public NCryptBuffer() {
			super(new String[] { "DWORD cbBuffer", "DWORD BufferType",
					"POINTER pvBuffer" });
		}
	}

	/**
	 * API класс, содержащий набор входных или выходных буферов
	 */
	public static class NCryptBufferDesc extends Structure {
		public int ulVersion; // Версия этой структуры
		public int cBuffers; // Количество входных или выходных буферов
		public NCryptBuffer[] pBuffers; // Размеры и типы данных

		public NCryptBufferDesc() {
			super(new String[] { "DWORD ulVersion", "DWORD cBuffers",
					"STRUCT[] pBuffers" }, new String[] { "pBuffers=cBuffers" });
		}
	}

	/**
	 * API класс, содержащий информацию об алгоритме, касающуюся поставщика хранилища ключа
	 */
	public static class NCryptAlgorithmName extends Structure {
		public String pszName; // Имя алгоритма
		public int dwClass; // Тип алгоритма
		public int dwAlgOperations; // Список операций, для которых алгоритм может быть использован
		public int dwFlags; // Флаги

		public NCryptAlgorithmName() {
			super(new String[] { "WSTR* pszName", "DWORD dwClass",
					"DWORD dwAlgOperations", "DWORD dwFlags" });
		}
	}

	/**
	 * API класс, содержащий информацию о ключе, касающийся поставщика хранилища ключа
	 */
	public static class NCryptKeyName extends Structure {
		public String pszName; // Имя ключа
		public String pszAlgid; // Алгоритм ключа
		public int dwLegacyKeySpec; // Спецификатор ключа, который сохраняет обратную совместимость с Crypto API
		public int dwFlags; // Флаги

		public NCryptKeyName() {
			super(new String[] { "WSTR* pszName", "WSTR* pszAlgid",
					"DWORD dwLegacyKeySpec", "DWORD dwFlags" });
		}
	}

	/**
	 * API класс, содержащий информацию заполнения для функций NCryptDecrypt и NCryptVerifySignature, когда используется заполнение PKCS #1
	 */
	public static class BCRYPT_PKCS1_PADDING_INFO extends Structure {
		public String pszAlgId; // Идентификатор алгоритма хэширования

		public BCRYPT_PKCS1_PADDING_INFO() {
			super(new String[] { "WSTR* pszAlgId" });
		}
	}

	/**
	 * PKCS#11 mappings
	 */
	public static class CK_C_INITIALIZE_ARGS {
		/**
		 * Not a Structure. It is handed to c_Initialize as a Java object rather than serialized by
		 * the code here.
		 */
		public boolean useMutexes = false;
		public long flags;
		public long pReserved;
	}

	public static class CK_C_INITIALIZE_ARGS_NSS extends CK_C_INITIALIZE_ARGS {
		public String LibraryParams;
	}

	public static interface PFN_CERT_ENUM_SYSTEM_STORE {
		public boolean callback(Pointer wszSubSystemProtocol,
				int dwFlags, CERT_SYSTEM_STORE_INFO info, Object reserved,
				Object arg);
	}

	public static interface PFN_CERT_ENUM_PHYSICAL_STORE {
		public boolean callback(Pointer storeLocationPara,
				int dwFlags, String wszStoreName,
				CERT_SYSTEM_STORE_INFO info, Object reserved, Object arg);
	}

	public static interface PKCS11NotifyProc {
		public long callback(long sessionHandle, long event,
				Object application);
	}

	public static class CRYPTUI_VIEWCERTIFICATE_STRUCT extends Structure {
		public int dwSize;
		public long hwndParent;
		public int dwFlags;
		public String szTitle;
		public long pCertContext;
		public long[] rgszPurposes;
		public int cPurposes;
		public long Union; // this is union of szOIDs;pCryptProviderData;hWVTStateData;fpCryptProviderDataTrustedUsage
		public boolean fpCryptProviderDataTrustedUsage;
		public int idxSigner;
		public int idxCert;
		public boolean fCounterSigner;
		public int idxCounterSigner;
		public int cStores;
		public long[] rghStores;
		public int cPropSheetPages;
		public long[] rgPropSheetPages;
		public int nStartPage;

		public CRYPTUI_VIEWCERTIFICATE_STRUCT() {
			super(new String[] { "DWORD dwSize", "HANDLE hwndParent",
					"DWORD dwFlags", "WSTR* szTitle", "POINTER pCertContext",
					"POINTER[] rgszPurposes", "DWORD cPurposes",
					"POINTER Union", "BOOL fpCryptProviderDataTrustedUsage",
					"DWORD idxSigner", "DWORD idxCert", "BOOL fCounterSigner",
					"DWORD idxCounterSigner", "DWORD cStores",
					"HANDLE[] rghStores", "DWORD cPropSheetPages",
					"POINTER[] rgPropSheetPages", "DWORD nStartPage" });
		}
	}

	public static class CRYPTUI_SELECTCERTIFICATE_STRUCT extends Structure {
		public int dwSize;
		public long hwndParent;
		public int dwFlags;
		public String szTitle;
		public int dwDontUseColumn;
		public String szDisplayString;
		public long pFilterCallback;
		public long pDisplayCallback;
		public long pvCallbackData;
		public int cDisplayStores;
		public long[] rghDisplayStores;
		public int cStores;
		public long[] rghStores;
		public int cPropSheetPages;
		public long[] rgPropSheetPages;
		public long hSelectedCertStore;

		public CRYPTUI_SELECTCERTIFICATE_STRUCT() {
			super(new String[] { "DWORD dwSize", "HANDLE hwndParent",
					"DWORD dwFlags", "WSTR* szTitle", "DWORD dwDontUseColumn",
					"WSTR* szDisplayString", "POINTER pFilterCallback",
					"POINTER pDisplayCallback", "POINTER pvCallbackData",
					"DWORD cDisplayStores", "HANDLE[] rghDisplayStores",
					"DWORD cStores", "HANDLE[] rghStores",
					"DWORD cPropSheetPages", "POINTER[] rgPropSheetPages",
					"HANDLE hSelectedCertStore" });
		}
	}

	// Windows call structures
	public static class OVERLAPPED extends Structure {
		final static String[] S_INFO = { "POINTER internal",
				"POINTER internalHigh", "DWORD offset", "DWORD offsetHigh",
				"HANDLE hEvent" };

		public OVERLAPPED() {
			super(S_INFO, true);
		}

		public long internal;
		public long internalHigh;
		public int offset;
		public int offsetHigh;
		public long hEvent;
	}

	public static class SP_DEVICE_INTERFACE_DETAIL_DATA extends Structure {
		final static String[] S_INFO = { "DWORD cbSize", "WCHAR devicePath",
				"WCHAR reserved x64" };

		public SP_DEVICE_INTERFACE_DETAIL_DATA() {
			// Packed: 4 + 2 + 2 = 8 bytes on 64-bit, 4 + 2 = 6 on 32-bit, where the x64 entry is
			// dropped.
			super(S_INFO, true);
		}

		public int cbSize;
		public short devicePath;
		public short reserved;
	}

	public static class SP_DEVINFO_DATA extends Structure {
		final static String[] S_INFO = { "DWORD cbSize", "STRUCT classGuid",
				"DWORD devInst", "POINTER reserved" };

		public SP_DEVINFO_DATA() {
			// Packed, but the nested GUID keeps alignment 4 and lands at offset 4 with no gap.
			// Totals: 4 + 16 + 4 + 8 = 32 bytes on 64-bit and 28 on 32-bit.
			super(S_INFO, true);
		}

		public int cbSize;
		public GUID classGuid = new GUID();
		public int devInst;
		public long reserved;
	}

	public static class SP_DEVICE_INTERFACE_DATA extends Structure {
		final static String[] S_INFO = { "DWORD cbSize",
				"STRUCT interfaceClassGuid", "DWORD flags", "POINTER reserved" };

		public SP_DEVICE_INTERFACE_DATA() {
			super(S_INFO, true);
		}

		public int cbSize;
		public GUID interfaceClassGuid = new GUID();
		public int flags;
		public long reserved;
	}

	public static class HIDD_ATTRIBUTES extends Structure {
		final static String[] S_INFO = { "DWORD size", "WORD vendorID",
				"WORD productID", "WORD versionNumber" };

		public HIDD_ATTRIBUTES() {
			// Packed size: 4 + 2 + 2 + 2 = 10 bytes.
			super(S_INFO, true);
		}

		public int size;
		public short vendorID;
		public short productID;
		public short versionNumber;
	}

	public static class HIDP_CAPS extends Structure {
		final static String[] S_INFO = { "WORD usage", "WORD usagePage",
				"WORD inputReportByteLength", "WORD outputReportByteLength",
				"WORD featureReportByteLength", "ARRAY reserved",
				"WORD numberLinkCollectionNodes", "WORD numberInputButtonCaps",
				"WORD numberInputValueCaps", "WORD numberInputDataIndices",
				"WORD numberOutputButtonCaps", "WORD numberOutputValueCaps",
				"WORD numberOutputDataIndices", "WORD numberFeatureButtonCaps",
				"WORD numberFeatureValueCaps", "WORD numberFeatureDataIndices" };

		public HIDP_CAPS() {
			// The int fields are written as WORD, low 16 bits only, and read back sign-extended.
			// Packed size: 15 WORDs make 30 bytes, plus 34 reserved, giving 64.
			super(S_INFO, true);
		}

		public int usage;
		public int usagePage;
		public int inputReportByteLength;
		public int outputReportByteLength;
		public int featureReportByteLength;
		public byte[] reserved = new byte[34];
		public int numberLinkCollectionNodes;
		public int numberInputButtonCaps;
		public int numberInputValueCaps;
		public int numberInputDataIndices;
		public int numberOutputButtonCaps;
		public int numberOutputValueCaps;
		public int numberOutputDataIndices;
		public int numberFeatureButtonCaps;
		public int numberFeatureValueCaps;
		public int numberFeatureDataIndices;
	}

	public static class SCARD_IO_REQUEST extends Structure {

		public int dwProtocol;
		public int cbPciLength;

		public SCARD_IO_REQUEST() {
			super(new String[] { "DWORD dwProtocol", "DWORD cbPciLength" });
		}
	}

	public static class SCARD_READERSTATE extends Structure {

		public String szReader = "";
		public long pvUserData;
		public int dwCurrentState;
		public int dwEventState;
		public int cbAtr;
		public byte[] rgbAtr = new byte[36];

		public SCARD_READERSTATE() {
			// rgbAtr must stay preallocated. Its 36-byte length fixes how many bytes are written
			// and read.
			super(new String[] { "WSTR* szReader", "POINTER pvUserData",
					"DWORD dwCurrentState", "DWORD dwEventState",
					"DWORD cbAtr", "ARRAY rgbAtr" });
		}
	}

	private static boolean inited = false;

	private static final int OS_UNKNOWN = -1;
	private static final int OS_WINDOWS = 0;
	private static final int OS_MAC = 1;
	private static final int OS_LINUX = 2;
	private static final int OS_ANDROID = 3;
	private static final int OS_AIX = 4;

	private static int detectOS() {
		// Checks are substring matches, so their order matters: "win" is tested before "mac", and
		// "aix" before the Unix names.
		String os = System.getProperty("os.name").toLowerCase();
		if (os == null) {
			return OS_UNKNOWN;
		}

		if (os.indexOf("win") >= 0) {
			return OS_WINDOWS;
		} else if (os.indexOf("mac") >= 0) {
			return OS_MAC;
		} else if (os.indexOf("aix") >= 0) {
			return OS_AIX;
		} else if ((os.indexOf("nix") >= 0) || (os.indexOf("nux") >= 0)) {
			String vmName = System.getProperty("java.vm.name").toLowerCase();
			String vmVendor = System.getProperty("java.vm.vendor").toLowerCase();

			// Android reports a Linux os.name, so only the VM name or vendor tells it apart.
			if (((vmName != null) && (vmName.indexOf("dalvik") >= 0))
					|| ((vmVendor != null) && (vmVendor.indexOf("android") >= 0))) {
				return OS_ANDROID;
			} else {
				return OS_LINUX;
			}
		}

		return OS_UNKNOWN;
	}

	private static int detectBitness() {
		String s = System.getProperty("sun.arch.data.model");
		if (s == null) {
			return -1;
		}

		// Any value containing "32" selects 32. Every other value selects 64, and a missing
		// property gives -1, which initialize treats as 64-bit.
		if (s.indexOf("32") >= 0) {
			return 32;
		}

		return 64;
	}

	@SuppressWarnings("removal")
	public static void initialize() {
		// inited is set only after a successful load. A failed load leaves it false, so a later
		// call tries again.
		if (!inited) {
			AccessController.doPrivileged(new PrivilegedAction<Object>() {
				public Object run() {
					int bitness = detectBitness();

					int os = detectOS();
					switch (os) {
					case OS_WINDOWS:
						// loadLibrary maps the base name to the platform file name, for example
						// sbbjni64.dll on Windows or libsbbjni64.so on Linux.
						System.loadLibrary(bitness == 32 ? LIBRARY_WIN_32
								: LIBRARY_WIN_64);
						break;
					case OS_LINUX:
						System.loadLibrary(bitness == 32 ? LIBRARY_LINUX_32
								: LIBRARY_LINUX_64);
						break;
					case OS_MAC:
						// macOS always loads the 64-bit name, whatever the detected bitness.
						System.loadLibrary(LIBRARY_OSX_64);
						break;
					case OS_ANDROID:
						System.loadLibrary(LIBRARY_ANDROID);
						break;
					case OS_AIX:
						System.loadLibrary(bitness == 32 ? LIBRARY_AIX_32
								: LIBRARY_AIX_64);
						break;
					default:
						// This unchecked exception passes out of doPrivileged unchanged, and
						// inited stays false.
						throw new UnknownOSException();
					}

					inited = true;
					return null;
				}
			});
		}
	}

	@SuppressWarnings("removal")
	public static void initialize(final String dll) {
		if (!inited) {
			AccessController.doPrivileged(new PrivilegedAction<Object>() {
				public Object run() {
					// System.load takes a full path and skips OS and bitness detection.
					System.load(dll);
					inited = true;
					return null;
				}
			});
		}
	}
	
	public static void setInitialized(boolean value) {
		// true makes initialize() skip loading, for a library loaded by other means. false lets
		// the next initialize() load again.
		inited = value;
	}

	public static boolean isInitialized() {
		return inited;
	}

	public static native int getLastError();

	public native static boolean getVersionEx(Pointer info);

	public native static boolean cryptAcquireContext(long[] retProvHandle,
			String containerName, String pszProvName, int provType, int flags);

	public native static boolean cryptReleaseContext(long handle, int flags);

	public native static long certOpenSystemStore(long handle, String name);

	public native static Pointer certFindCertificateInStore(long handle,
			int dwCertEncodingType, int dwFindFlags, int dwFindType,
			Pointer pFindParam, Pointer pPrevCertContext);

	public native static boolean certCloseStore(long handle, int flags);

	public native static boolean certEnumSystemStore(int dwFlags,
			Pointer locationPara, Object arg, PFN_CERT_ENUM_SYSTEM_STORE callback);

	public native static boolean certAddEncodedCertificateToStore(
			long certStoreHandle, int dwCertEncodingType, Pointer pbCertEncoded,
			int cbCertEncoded, int dwAddDisposition, Pointer addedContext);

	public native static boolean certFreeCertificateContext(Pointer context);

	public native static boolean certDeleteCertificateFromStore(Pointer context);

	public native static Pointer certEnumCertificatesInStore(long certStoreHandle, Pointer prevContext);

	public native static Pointer certDuplicateCertificateContext(Pointer Context);

	public native static boolean certEnumPhysicalStore(Pointer para, int flags,
			Object arg, PFN_CERT_ENUM_PHYSICAL_STORE callback);

	public native static long certOpenStore(String type, int encoding,
			long cryptProv, int flags, Pointer location);

	public native static boolean certGetCertificateContextProperty(
			Pointer context, int propType, Pointer data, int[] dataSize);

	public native static boolean certSetCertificateContextProperty(
			Pointer context, int propId, int flags, Pointer data);

	public native static boolean cryptContextAddRef(long handle, long reserved,
			int flags);

	public native static boolean cryptGetUserKey(long handle, int keySpec,
			long[] keyHandle);

	public native static boolean cryptDestroyKey(long handle);

	public native static boolean cryptExportKey(long keyHandle,
			long expKeyHandle, int blobType, int flags, Pointer data, int[] len);

	public native static boolean cryptImportKey(long provHandle, Pointer data,
			int dataLen, long pubKeyHandle, int flags, long[] keyHandle);

	public native static boolean cryptSignMessage(Pointer params,
			boolean detached, int msgCount, Pointer[] messages,
			int[] msgLength, Pointer sign, int[] signLen);

	public native static boolean cryptAcquireCertificatePrivateKey(
			Pointer certContext, int flags, long reserved, long[] provHandle,
			int[] keySpec, boolean[] freeProvider);

	public native static boolean cryptCreateHash(long provHandle, int algIdDig,
			long signHandle, int flags, long[] hashHandle);

	public native static boolean cryptSetHashParam(long hashHandle, int hashParam,
			Pointer data, int flags);

	public native static boolean cryptGetHashParam(long hashHandle, int hashParam,
			Pointer data, int[] dataLen, int flags);

	public native static boolean cryptSignHash(long hashHandle, int keySpec,
			String description, int flags, Pointer sign, int[] signLen);

	public native static boolean cryptDestroyHash(long hashHandle);

	public native static boolean cryptHashData(long hashHandle, Pointer data,
			int dataLen, int flags);

	public native static boolean cryptVerifySignature(long hashHandle,
			Pointer sign, int signLen, long pubHandle, String description,
			int flags);

	public native static String cryptFindLocalizedName(String name);

	public native static boolean cryptDecryptMessage(Pointer params,
			Pointer encryptedData, int encryptedDataLen, Pointer clearData,
			int[] clearDataLen, Pointer xchgCert);

	public native static boolean cryptDecrypt(long hKey, long hHash,
			boolean Final, int dwFlags, Pointer pbData, int[] pdwDataLen);

	public native static boolean cryptEncrypt(long hKey, long hHash,
			boolean Final, int dwFlags, Pointer pbData, int[] pdwDataLen,
			int dwBufLen);

	public native static boolean cryptDuplicateKey(long hKey, long pdwReserved,
			int dwFlags, long[] phKey);

	public native static Pointer certCreateCertificateContext(int dwCertEncodingType,
			Pointer pbCertEncoded, int cbCertEncoded);

	public native static boolean cryptGetProvParam(long hProv, int dwParam,
			Pointer pbData, int[] pdwDataLen, int dwFlags);

	public native static boolean cryptGetKeyParam(long hKey, int dwParam,
			Pointer pbData, int[] pdwDataLen, int dwFlags);

	public native static boolean cryptDeriveKey(long hProv, int Algid, long hHash,
			int dwFlags, long[] phKey);

	public native static boolean cryptGenKey(long hProv, int Algid, int dwFlags,
			long[] phKey);

	public native static boolean cryptRegisterOIDFunction(int dwEncodingType,
			String pszFuncName, String pszOID, String pszOverrideFuncName,
			String pwszDll);

	public native static boolean cryptUnregisterOIDFunction(int dwEncodingType,
			String pszFuncName, String pszOID);

	public native static boolean cryptInstallOIDFunctionAddress(long hModule,
			int dwEncodingType, String pszFuncName, int cFuncEntry,
			Pointer rgFuncEntry, int dwFlags);

	public native static long coCreateGuid(Pointer result);

	public native static int regOpenKeyEx(long hKey, String lpSubKey,
			int ulOptions, int samDesired, long[] phkResult);

	public native static int regCloseKey(long hKey);

	public native static boolean cryptSetProvParam(long hProv, int dwParam,
			Pointer pbData, int dwFlags);

	public native static boolean cryptSetKeyParam(long hKey, int dwParam,
			Pointer pbData, int dwFlags);

	public native static boolean cryptEnumProviders(int dwIndex,
			int[] pdwReserved, int flags, int[] pdwProvType,
			Pointer pszProvName, int[] pcbProvName);

	public native static int nCryptCreatePersistedKey(long hProvider,
			long[] phKey, String pszAlgId, String pszKeyName, int dwLegacyKeySpec,
			int dwFlags);

	public native static int nCryptDecrypt(long hKey, Pointer pbInput,
			int cbInput, Pointer pPaddingInfo, Pointer pbOutput, int cbOutput,
			int[] pcbResult, int dwFlags);

	public native static int nCryptDeleteKey(long hKey, int dwFlags);

	public native static int nCryptDeriveKey(long hSharedSecret,
			String pwszKDF, Pointer pParameterList, Pointer pbDerivedKey,
			int cbDerivedKey, int[] pcbResult, int dwFlags);

	public native static int nCryptEncrypt(long hKey, Pointer pbInput,
			int cbInput, Pointer pPaddingInfo, Pointer pbOutput, int cbOutput,
			int[] pcbResult, int dwFlags);

	public native static int nCryptExportKey(long hKey, long hExportKey,
			String pszBlobType, Pointer pParameterList, Pointer pbOutput,
			int cbOutput, int[] pcbResult, int dwFlags);

	public native static int nCryptFinalizeKey(long hKey, int dwFlags);

	public native static int nCryptFreeBuffer(Pointer pvInput);

	public native static int nCryptFreeObject(long hObject);

	public native static int nCryptGetProperty(long hObject, String pszProperty,
			Pointer pbOutput, int cbOutput, int[] pcbResult, int dwFlags);

	public native static int nCryptImportKey(long hProvider, long hImportKey,
			String pszBlobType, Pointer pParameterList, long[] phKey,
			Pointer pbData, int cbData, int dwFlags);

	public native static int nCryptIsAlgSupported(long hObject, String pszAlgId,
			int dwFlags);

	public native static boolean nCryptIsKeyHandle(long hKey);

	public native static int nCryptNotifyChangeKey(long hKey,
			long[] phEvent, int dwFlags);

	public native static int nCryptOpenKey(long hProvider, long[] phKey,
			String pszKeyName, int dwLegacyKeySpec, int dwFlags);

	public native static int nCryptOpenStorageProvider(long[] phProvider,
			String pszProviderName, int dwFlags);

	public native static int nCryptSecretAgreement(long hPrivKey,
			long hPubKey, long[] phAgreedSecret, int dwFlags);

	public native static int nCryptSetProperty(long hObject, String pszProperty,
			Pointer pbInput, int cbInput,int dwFlags);

	public native static int nCryptSignHash(long hKey, Pointer pPaddingInfo,
			Pointer pbHashValue, int cbHashValue, Pointer pbSignature,
			int cbSignature, int[] pcbResult, int dwFlags);

	public native static int nCryptTranslateHandle(long[] phProvider, long[] phKey,
			long hLegacyProv, long hLegacyKey, int dwLegacyKeySpec,
			int dwFlags);

	public native static int nCryptVerifySignature(long hKey, Pointer pPaddingInfo,
			Pointer pbHashValue, int cbHashValue, Pointer pbSignature,
			int cbSignature, int dwFlags);

	public native static long loadExternalModule(String pszModulePath,
			boolean nativeCallingMode, int flags);

	public native static void unloadExternalModule(long moduleHandle);

	public native static long c_CancelFunction(long module, long sessionHandle);

	public native static long c_CloseAllSessions(long module, long slotId);

	public native static long c_CloseSession(long module, long sessionHandle);

	public native static long c_CopyObject(long module, long sessionHandle,
			long objectHandle, Pointer template, long templateLength,
			long[] newObjectHandle);

	public native static long c_CreateObject(long module, long sessionHandle,
			Pointer template, long templateLength, long[] objectHandle);

	public native static long c_Decrypt(long module, long sessionHandle,
			Pointer encryptedData, long encryptedDataLen, Pointer data,
			long[] dataLen);

	public native static long c_DecryptDigestUpdate(long module,
			long sessionHandle, Pointer encryptedPart,
			long encryptedPartLen, Pointer part, long[] partLen);

	public native static long c_DecryptFinal(long module, long sessionHandle,
			Pointer lastPart, long[] lastPartLen);

	public native static long c_DecryptInit(long module, long sessionHandle,
			Pointer mechanism, long keyHandle);

	public native static long c_DecryptUpdate(long module, long sessionHandle,
			Pointer encryptedPart, long encryptedPartLen, Pointer part,
			long[] partLen);

	public native static long c_DecryptVerifyUpdate(long module,
			long sessionHandle, Pointer encryptedPart,
			long encryptedPartLen, Pointer part, long[] partLen);

	public native static long c_DeriveKey(long module, long sessionHandle,
			Pointer mechanism, long baseKey, Pointer template,
			long attributeCount, long[] key);

	public native static long c_DestroyObject(long module, long sessionHandle,
			long object);

	public native static long c_Digest(long module, long sessionHandle,
			Pointer data, long dataLen, Pointer digest, long[] digestLen);

	public native static long c_DigestEncryptUpdate(long module,
			long sessionHandle, Pointer part, long partLen,
			Pointer encryptedPart, long[] encryptedPartLen);

	public native static long c_DigestFinal(long module, long sessionHandle,
			Pointer digest, long[] digestLen);

	public native static long c_DigestInit(long module, long sessionHandle,
			Pointer mechanism);

	public native static long c_DigestKey(long module, long sessionHandle,
			long key);

	public native static long c_DigestUpdate(long module, long sessionHandle,
			Pointer part, long partLen);

	public native static long c_Encrypt(long module, long sessionHandle,
			Pointer data, long dataLen, Pointer encryptedData,
			long[] encryptedDataLen);

	public native static long c_EncryptFinal(long module, long sessionHandle,
			Pointer lastEncryptedPart, long[] lastEncryptedPartLen);

	public native static long c_EncryptInit(long module, long sessionHandle,
			Pointer mechanism, long keyHandle);

	public native static long c_EncryptUpdate(long module, long sessionHandle,
			Pointer part, long partLen, Pointer encryptedPart,
			long[] encryptedPartLen);

	public native static long c_Finalize(long module, long reserved);

	public native static long c_FindObjects(long module, long sessionHandle,
			Pointer objects, long maxObjectCount, long[] objectCount);

	public native static long c_FindObjectsFinal(long module, long sessionHandle);

	public native static long c_FindObjectsInit(long module, long sessionHandle,
			Pointer template, long templateLen);

	public native static long c_GenerateKey(long module, long sessionHandle,
			Pointer mechanism, Pointer template, long templateCount,
			long[] key);

	public native static long c_GenerateKeyPair(long module,
			long sessionHandle, Pointer mechanism, Pointer publicKeyTemplate,
			long publicKeyAttributeCount, Pointer privateKeyTemplate,
			long privateKeyAttributeCount, long[] publicKey,
			long[] privateKey);

	public native static long c_GenerateRandom(long module, long sessionHandle,
			Pointer randomData, long randomLen);

	public native static long c_GetAttributeValue(long module,
			long sessionHandle, long object, Pointer template,
			long count);

	public native static long c_GetFunctionStatus(long module,
			long sessionHandle);

	public native static long c_GetInfo(long module, Pointer info);

	public native static long c_GetMechanismInfo(long module, long slotId,
			long mechanismType, Pointer info);

	public native static long c_GetMechanismList(long module, long slotId,
			Pointer mechanismList, long[] count);

	public native static long c_GetObjectSize(long module,
			long sessionHandle, long objectHandle, long[] size);

	public native static long c_GetOperationState(long module,
			long sessionHandle, Pointer operationState,
			long[] operationStateLen);

	public native static long c_GetSessionInfo(long module,
			long sessionHandle, Pointer info);

	public native static long c_GetSlotInfo(long module, long slotId, Pointer info);

	public native static long c_GetSlotList(long module, boolean active,
			Pointer slotList, long[] slotCount);

	public native static long c_GetTokenInfo(long module, long slotId, Pointer info);

	public native static long c_Initialize(long module, CK_C_INITIALIZE_ARGS initArgs);

	public native static long c_InitPIN(long module, long sessionHandle, Pointer pin,
                          long pinLen);

	public native static long c_InitToken(long module, long slotId, Pointer pin,
                            long pinLen, Pointer label);

	public native static long c_Login(long module, long sessionHandle, long userType,
                    Pointer pin, long pinLen);

	public native static long c_Logout(long module, long sessionHandle);

	public native static long c_OpenSession(long module, long slotId, long flags,
                          Object application, PKCS11NotifyProc notify,
                          long[] sessionHandle);

	public native static long c_SeedRandom(long module, long sessionHandle, Pointer seed,
                         long seedLen);

	public native static long c_SetAttributeValue(long module, long sessionHandle,
                                long object, Pointer template, long count);

	public native static long c_SetOperationState(long module, long sessionHandle,
                                Pointer operationState,
                                long operationStateLen,
                                long encryptionKey, long authenticationKey);

	public native static long c_SetPIN(long module, long sessionHandle, Pointer oldPin,
                     long oldLen, Pointer newPin, long newLen);

	public native static long c_Sign(long module, long sessionHandle, Pointer data,
                   long dataLen, Pointer signature,
                   long[] signatureLen);

	public native static long c_SignEncryptUpdate(long module, long sessionHandle,
                                Pointer part, long partLen,
                                Pointer encryptedPart, long[] encryptedPartLen);

	public native static long c_SignFinal(long module, long sessionHandle, Pointer signature,
                        long[] signatureLen);

	public native static long c_SignInit(long module, long sessionHandle, Pointer mechanism,
                       long key);

	public native static long c_SignRecover(long module, long sessionHandle, Pointer data,
                          long dataLen, Pointer signature,
                          long[] signatureLen);

	public native static long c_SignRecoverInit(long module, long sessionHandle,
                              Pointer mechanism, long key);

	public native static long c_SignUpdate(long module, long sessionHandle, Pointer part,
                         long partLen);

	public native static long c_UnwrapKey(long module, long sessionHandle,
                        Pointer mechanism, long unwrappingKey,
                        Pointer wrappedKey, long wrappedKeyLen,
                        Pointer template, long attributeCount,
                        long[] key);

	public native static long c_Verify(long module, long sessionHandle, Pointer data,
                     long dataLen, Pointer signature,
                     long signatureLen);

	public native static long c_VerifyFinal(long module, long sessionHandle,
                          Pointer signature, long signatureLen);

	public native static long c_VerifyInit(long module, long sessionHandle,
                         Pointer mechanism, long key);

	public native static long c_VerifyRecover(long module, long sessionHandle,
                            Pointer signature, long signatureLen,
                            Pointer data, long[] dataLength);

	public native static long c_VerifyRecoverInit(long module, long sessionHandle,
                                Pointer mechanism, long key);

	public native static long c_VerifyUpdate(long module, long sessionHandle,
                           Pointer part, long partLen);

	public native static long c_WaitForSlotEvent(long module, long flags, long[] slot,
                               long reserved);

	public native static long c_WrapKey(long module, long sessionHandle,
                      Pointer mechanism, long wrappingKey, long key,
                      Pointer wrappedKey, long[] wrappedKeyLen);

	public native static boolean cryptUIDlgViewCertificate(Pointer viewPara,
			boolean[] propertiesChanged);

	public native static Pointer cryptUIDlgSelectCertificate(Pointer selectPara);

	public native static boolean cryptUIWizImport(int dwFlags, long hwndParent,
			String fileName, Pointer importSubject, long hCertStore);

	public native static boolean hidD_GetAttributes(long hidHandle,
			Pointer attributes);

	public native static boolean hidD_GetHidGuid(Pointer buffer);

	public native static boolean hidD_GetPreparsedData(long hidHandle,
			Pointer hidPreparseData);

	public native static boolean hidD_FreePreparsedData(Pointer hidPreparseData);

	public native static long hidP_GetCaps(Pointer hidPreparseData,
			Pointer buffer);

	public native static boolean hidD_GetSerialNumberString(long hidHandle,
			Pointer buffer, int size);

	public native static boolean hidD_GetManufacturerString(long hidHandle,
			Pointer buffer, int size);

	public native static boolean hidD_GetProductString(long hidHandle,
			Pointer buffer, int size);

	public native static boolean hidD_GetIndexedString(long hidHandle,
			int stringIdx, Pointer buffer, int size);

	public native static boolean hidD_GetFeature(long hidHandle, Pointer buffer,
			int size);

	public native static boolean hidD_SetFeature(long hidHandle, Pointer buffer,
			int size);

	public native static boolean hidD_SetNumInputBuffers(long hidHandle,
			long count);

	public native static long setupDiGetClassDevs(Pointer interfaceClassGuid,
			Pointer enumerator, Pointer hwndParent, int flags);

	public native static boolean setupDiGetDeviceInterfaceDetail(
			long deviceInfoSet, Pointer deviceInterfaceData,
			Pointer deviceInterfaceDetailData, int deviceInterfaceDetailDataSize,
			int[] requiredSize, Pointer deviceInfoData);

	public native static boolean setupDiGetDeviceRegistryProperty(
			long deviceInfoSet, Pointer deviceInfoData, int property,
			Pointer propertyRegDataType, Pointer propertyBuffer,
			int propertyBufferSize, int[] requiredSize);

	public native static boolean setupDiDestroyDeviceInfoList(long deviceInfoSet);

	public native static boolean setupDiEnumDeviceInterfaces(long deviceInfoSet,
			Pointer deviceInfoData, Pointer interfaceClassGuid, int memberIndex,
			Pointer deviceInterfaceData);

	public native static long createFile(String fileName, int desiredAccess,
			int shareMode, Pointer securityAttributes, int creationDisposition,
			int flagsAndAttributes, long templateFile);

	public native static boolean readFile(long file, Pointer buffer,
			int numberOfBytesToRead, int[] numberOfBytesRead,
			Pointer overlapped);

	public native static boolean writeFile(long file, Pointer buffer,
			int numberOfBytesToWrite, int[] numberOfBytesWritten,
			Pointer overlapped);

	public native static boolean cancelIo(long file);

	public native static boolean getOverlappedResult(long file,
			Pointer overlapped, int[] numberOfBytesTransferred, boolean wait);

	public native static long createEvent(Pointer eventAttributes,
			boolean manualReset, boolean initialState, String name);

	public native static boolean closeHandle(long object);

	public native static boolean resetEvent(long event);

	public native static long waitForSingleObject(long object, long timeout);

	/*
	 * PCSC mappings.
	 */
	public native static int sCardGetStatusChange(long context, int timeout,
			Pointer states, int numStates);

	public native static int sCardTransmit(long card, Pointer ioSendPci,
			Pointer sendBuffer, int sendBufferLen, Pointer ioRecvPci,
			Pointer recvBuffer, int[] recvBufferLen);

	public native static int sCardControl(long card, int controlCode, Pointer sendBuffer,
			int sendBufferLen, Pointer recvBuffer, int recvBufferLen,
			int[] bytesReturned);

	public native static int sCardEstablishContext(int scope,
			Pointer reserved1, Pointer reserved2, long[] context);

	public native static int sCardReleaseContext(long context);

	public native static int sCardListReaders(long context, String groups,
			Pointer readers, int[] numReaders);

	public native static int sCardFreeMemory(long context, Pointer mem);

	public native static int sCardConnect(long context, String reader,
			int shareMode, int prefProtocol, long[] handle, int[] activeProtocol);

	public native static int sCardDisconnect(long handle, int disposition);

	public native static int sCardGetAttrib(long handle, int attrId,
			Pointer attr, int[] attrLen);

	public native static int sCardReconnect(long handle, int shareMode,
			int prefProtocol, int initialization, int[] activeProtocol);

}
