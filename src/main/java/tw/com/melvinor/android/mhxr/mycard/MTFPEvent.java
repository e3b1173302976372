package tw.com.melvinor.android.mhxr.mycard;

/**
 * @brief 非同期イベントを表します。
 */
public class MTFPEvent {
	
	/**
	 * @brief イベントの名前を表します。
	 */
	private String eventName;
	
	/**
	 * @brief パラメータ
	 */
	private Parameter[] parameters;
	private int parameterNum;
	
	/**
	 * @brief コンストラクタ
	 * @param eventName イベントの名前を表します。
	 */
	public MTFPEvent(String eventName, int parameterNum) {
		
		this.eventName = eventName;
		// The array length is fixed here. Any index outside 0 to parameterNum-1 throws in the get
		// and set methods.
		this.parameters = new Parameter[parameterNum];
		this.parameterNum = parameterNum;
	}
	
	/**
	 * @brief ブール型のパラメータを取得します。
	 * @param index パラメータのインデックスを表します。
	 * @return
	 */
	public boolean getBooleanParameter(int index) {
		
		// A type mismatch or an empty slot logs an error and returns a default value instead of
		// throwing. Here that default is false.
		if (getParameterType(index) == TYPE_BOOLEAN) {
			
			return ((BooleanParameter)parameters[index]).getBoolean();
		}
		
		// TODO エラー処理
		DebugLog.logError("MTFPEvent", "Invalid parameter type.");
		return false;
	}
	
	/**
	 * @brief イベントの名前を返します。
	 * @return
	 */
	public String getEventName() {
		
		return eventName;
	}
	
	/**
	 * @brief 浮動小数点型パラメータを取得します。
	 * @param index パラメータのインデックスを表します。
	 * @return
	 */
	public float getFloatParameter(int index) {
		
		if (getParameterType(index) == TYPE_FLOAT) {
			
			return ((FloatParameter)parameters[index]).getFloat();
		}
		
		// TODO エラー処理
		DebugLog.logError("MTFPEvent", "Invalid parameter type.");
		return 0.0f;
	}
	
	/**
	 * @brief 型付き整数型パラメータを返します。
	 * @param index パラメータのインデックスを表します。
	 * @return
	 */
	public int getIntegerParameter(int index) {
		
		if (getParameterType(index) == TYPE_INTEGER) {
			
			return ((IntegerParameter)parameters[index]).getInteger();
		}
		
		// TODO エラー処理
		DebugLog.logError("MTFPEvent", "Invalid parameter type.");
		return 0;
	}
	
	/**
	 * @brief long型パラメータを返します。
	 * @param index パラメータのインデックスを表します。
	 * @return
	 */
	public long getLongParameter(int index) {
		
		if (getParameterType(index) == TYPE_LONG) {
			
			return ((LongParameter)parameters[index]).getLong();
		}
		
		// TODO エラー処理
		DebugLog.logError("MTFPEvent", "Invalid parameter type.");
		return 0;
	}

	/**
	 * @brief オブジェクト型パラメータを返します。
	 * @param index パラメータのインデックスを表します。
	 * @return
	 */
	public Object getObjectParameter(int index) {
		
		if (getParameterType(index) == TYPE_OBJECT) {
			
			return ((ObjectParameter)parameters[index]).getObject();
		}
		
		// TODO エラー処理
		DebugLog.logError("MTFPEvent", "Invalid parameter type.");
		return null;
	}
	
	/**
	 * @brief パラメータの数を返します。
	 */
	public int getParameterNum() {
		return parameterNum;
	}
	
	/**
	 * @brief パラメータの型を取得します。
	 * @param index パラメータのインデックスを表します。
	 * @return
	 */
	public int getParameterType(int index) {
		
		// An empty slot reads as TYPE_NONE, not as an error.
		if (parameters[index] == null) {
			return TYPE_NONE;
		}
		return parameters[index].getType();
	}
	
	/**
	 * @brief 文字列型パラメータを取得します。
	 * @param index パラメータのインデックスを表します。
	 * @return
	 */
	public String getStringParameter(int index) {
		
		if (getParameterType(index) == TYPE_STRING) {
			
			return ((StringParameter)parameters[index]).getString();
		}
		
		// TODO エラー処理
		DebugLog.logError("MTFPEvent", "Invalid parameter type.");
		return null;
	}
	
	/**
	 * @brief パラメータを設定します。
	 * @param index パラメータのインデックスを表します。
	 * @param parameter パラメータを表します。
	 */
	public void setParameter(int index, Parameter parameter) {
		parameters[index] = parameter;
	}
	
	/**
	 * @brief パラメータの基本型
	 */
	public class Parameter {
		
		private ParameterType type;
		
		/**
		 * @brief コンストラクタ
		 * @param type 型を示す定数
		 */
		public Parameter(ParameterType type) {
			this.type = type;
		}
		
		/**
		 * @brief 型を返します。
		 * @return
		 */
		public int getType() {
			
			switch (type) {
			
			case BOOLEAN: return TYPE_BOOLEAN;
			case INTEGER: return TYPE_INTEGER;
			case FLOAT: return TYPE_FLOAT;
			case STRING: return TYPE_STRING;
			case OBJECT: return TYPE_OBJECT;
			case LONG: return TYPE_LONG;
			}
			
			return TYPE_NONE;
		}
	}
	
	/**
	 * ブール型
	 */
	public class BooleanParameter extends Parameter {
		
		private boolean value;
		
		/**
		 * @brief コンストラクタ
		 * @param value 値を表します。
		 */
		public BooleanParameter(boolean value) {
			
			super(ParameterType.BOOLEAN);
			this.value = value;
		}
		
		/**
		 * @brief ブール型の値を返します。
		 * @return
		 */
		public boolean getBoolean() {
			return value;
		}
	}
	
	/**
	 * 整数型
	 */
	public class IntegerParameter extends Parameter {
		
		private int value;
		
		/**
		 * @brief コンストラクタ
		 * @param value 値を表します。
		 */
		public IntegerParameter(int value) {
			
			super(ParameterType.INTEGER);
			this.value = value;
		}
		
		/**
		 * @brief 整数型の値を返します。
		 * @return
		 */
		public int getInteger() {
			return value;
		}
	}
	
	/**
	 * 浮動小数点型
	 */
	public class FloatParameter extends Parameter {
		
		private float value;
		
		/**
		 * @brief コンストラクタ
		 * @param value 値を表します。
		 */
		public FloatParameter(float value) {
			
			super(ParameterType.FLOAT);
			this.value = value;
		}
		
		/**
		 * @brief 浮動小数点型の値を返します。
		 * @return
		 */
		public float getFloat() {
			return value;
		}
	}
	
	/**
	 * 文字列型
	 */
	public class StringParameter extends Parameter {
		
		private String value;
		
		/**
		 * @brief コンストラクタ
		 * @param value 値を表します。
		 */
		public StringParameter(String value) {
			
			super(ParameterType.STRING);
			this.value = value;
		}
		
		/**
		 * @brief 値を返します。
		 * @return
		 */
		public String getString() {
			return value;
		}
	}
	
	/**
	 * オブジェクト型
	 */
	public class ObjectParameter extends Parameter {
		
		private Object value;
		
		/**
		 * @brief コンストラクタ
		 */
		protected ObjectParameter() {
			
			// value is never set, so getObject always returns null.
			super(ParameterType.OBJECT);
		}
		
		/**
		 * @brief 値を返します
		 * @return
		 */
		public Object getObject() {
			return value;
		}
	}
	
	/**
	 * @brief long型
	 */
	public class LongParameter extends Parameter {
		
		private long value;
		
		/**
		 * @brief コンストラクタ
		 * @param value 値を表します。
		 */
		public LongParameter(long value) {
			
			super(ParameterType.LONG);
			this.value = value;
		}
		
		/**
		 * @brief 整数型の値を返します。
		 * @return
		 */
		public long getLong() {
			return value;
		}
	}
	
	/**
	 * 型を表します。
	 */
	public static enum ParameterType {
		BOOLEAN,
		INTEGER,
		FLOAT,
		STRING,
		OBJECT,
		LONG
	}
	
	/**
	 * 型を表す定数
	 */
	public static int TYPE_NONE = -1;
	public static int TYPE_BOOLEAN = 0;
	public static int TYPE_INTEGER = 1;
	public static int TYPE_FLOAT = 2;
	public static int TYPE_STRING = 3;
	public static int TYPE_OBJECT = 4;
	public static int TYPE_LONG = 5;
}
