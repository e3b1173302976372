/*
 * A LinearLayout that hosts a text-entry console, inflated from the layout named by
 * resourcePrefix. Its edit text, OK and Cancel buttons and container are found by ids built as
 * resourcePrefix plus a suffix. Every setter posts its work to the activity's UI thread, so the
 * Context passed in must be an Activity. OK, the editor's Done action and Cancel each start a
 * KeyboardActionThread, which hides the soft keyboard, waits briefly, then sends a ConsoleViewOK
 * or ConsoleViewCancel event through MTFPJNI.notifyEvent. Before an OK, the text length is checked
 * against textLimit and the result is kept for isOverLen.
 */
package tw.com.melvinor.android.mhxr.mycard;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

// 入力を受け付ける領域を表示します。
public class MTFPConsoleView
	extends LinearLayout 
{

	// --- Type .

	// ユーザの入力結果をネイティブコードに通知するためのスレッド
	private class KeyboardActionThread
		extends Thread
	{
	
		// アクション
		private int action = 0;
	
		/**
		 * Action codes: -1 only hides the keyboard, 0 also sends a cancel event and 1 sends an OK
		 * event; any other value has no matching case and behaves like -1.
		 */
		public KeyboardActionThread(int action)
		{
			this.action = action;
		}
		
		@Override
		public void run() 
		{
			
			// キーボードを閉じる・・・
			inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE); 
			// This runs on the worker thread, not the UI thread, and takes its token from
			// rootView, so the layout must already be inflated.
			inputMethodManager.hideSoftInputFromWindow( rootView.getApplicationWindowToken(), 0); 
			
			// 少し待機・・・
			try 
			{
				// The 100 ms pause delays the event after the hide request; an interrupt only logs
				// and cuts the wait short.
				sleep(100);
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}

			// ネイティブコードにJNIでイベント通知
			MTFPEvent event = null;
			switch(action)
			{
				case -1:
				{
					// 何もイベントを発行しない・・・
					break;
				}
				case 0:
				{
					// キャンセル・・・
					event = new MTFPEvent("ConsoleViewCancel",1);
					// The event has one parameter slot, left null, so getParameterType(0) on the
					// receiving side yields TYPE_NONE.
					event.setParameter(0, null);
					MTFPJNI.notifyEvent(event);
					break;
				}
				case 1:
				{
					// OK・・・
					event = new MTFPEvent("ConsoleViewOK",1);
					event.setParameter(0, null);
					MTFPJNI.notifyEvent(event);
					break;
				}
			}		
		}
	}

	// --- Variable .
	
	private Context context = null;
	/**
	 * Set by the constructor's posted runnable, so it is null until that runnable has run.
	 */
	private View rootView  = null;
	private EditText editText = null;
	private Button okButton = null;
	private Button cancelButton = null;
	private LinearLayout layoutContainer = null;
	/**
	 * Overwritten by KeyboardActionThread each time it runs.
	 */
	private InputMethodManager inputMethodManager = null;
	/**
	 * Maximum length for the overLen check; since only a positive value is compared, -1 or 0
	 * disables it.
	 */
	private int textLimit = -1;
	/**
	 * overLen tells whether the last OK or Done submit was over textLimit.
	 */
	private boolean overLen = false;
	/**
	 * Names the layout resource and prefixes each view id, e.g. prefix console looks up layout
	 * console and id console_editText.
	 */
	private String resourcePrefix;
	
	// --- Method .
	
	public MTFPConsoleView(Context context, String resourcePrefix) 
	{
		super(context);
		this.context = context;
		this.resourcePrefix = resourcePrefix;
		
		// 独自レイアウトを生成・・・
		((Activity)(this.context)).runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				LayoutInflater layoutInflater=((Activity)(MTFPConsoleView.this.context)).getLayoutInflater();
				// With a null parent, the layout root's own layout_ attributes are not applied;
				// the size correction at the end of this runnable supplies params instead.
				rootView = layoutInflater.inflate(MTFPConsoleView.this.getLayoutIdByName(MTFPConsoleView.this.resourcePrefix), null);
				MTFPConsoleView.this.addView(rootView);
				
				// 初期化
				editText  = (EditText)rootView.findViewById(findResourceIdByKeyWord(MTFPConsoleView.this.resourcePrefix+"_editText"));
				// These lookups need ids named prefix_editText, prefix_buttonOK,
				// prefix_buttonCancel and prefix_LinearLayout; a missing name gives id 0.
				okButton = (Button)rootView.findViewById(findResourceIdByKeyWord(MTFPConsoleView.this.resourcePrefix+"_buttonOK"));
				cancelButton = (Button)rootView.findViewById(findResourceIdByKeyWord(MTFPConsoleView.this.resourcePrefix+"_buttonCancel"));
				layoutContainer = (LinearLayout)rootView.findViewById(findResourceIdByKeyWord(MTFPConsoleView.this.resourcePrefix+"_LinearLayout"));

				// Reset on the UI thread, where the listeners below read and write both fields.
				textLimit = -1;
				overLen = false;

				// キャンセルボタンのイベント設定・・・
				if (cancelButton != null)
				{
					cancelButton.setOnClickListener(new View.OnClickListener()
				    {
						@Override
				        public void onClick(View v)
						{
							// キーボードを閉じてキャンセルを通知・・・
							new KeyboardActionThread(0).start();
				        }
				     });
				}
				
				// 確定ボタンのイベント設定・・・
				if (okButton != null)
				{
					okButton.setOnClickListener(new View.OnClickListener()
				    {
						@Override
				        public void onClick(View v)
						{
							// テキストが制限を超えていたらフラグを立てる・・・
							int textLength = editText.getText().length();
							// Example: textLimit 10 and 12 characters gives true. The OK event is
							// still sent, so callers must check isOverLen themselves.
							overLen = (textLimit > 0 && textLength > textLimit);
							
							// キーボードを閉じる・・・
							new KeyboardActionThread(1).start();
				        }
				     });
				}
				
				// テキスト入力処理設定・・・
				if (editText != null)
				{
					// フォーカスが当たったらキーボードを開く・・・
					editText.setOnFocusChangeListener(new View.OnFocusChangeListener() 
					{
						public void onFocusChange(View v, boolean hasFocus)
						{
							// カーソルがこのオブジェクトに当たったらキーボードを開く
							if (hasFocus == true)
							{
								// ソフトキーボードの表示を切り替える・・・
								InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
								// Paired with setAutoOpenKeyboard, whose focus request lands here
								// and opens the keyboard.
								imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
							}
						} 
					});	
					
					// 完了キーが押されたら確定を送信・・・
					editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
					{
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
						{	
							// Only Done submits; after setReturnKeyType(0) the key sends Next, and
							// returning false leaves it to default handling.
							if (actionId == EditorInfo.IME_ACTION_DONE) 
							{	
								// テキストが制限を超えていたらフラグを立てる・・・
								int textLength = editText.getText().length();
								// Same check as the OK button, so both submit paths set overLen
								// the same way.
								overLen = (textLimit > 0 && textLength > textLimit);
								
								// キーボードを閉じる・・・
								new KeyboardActionThread(1).start();

								return true;
							}
							return false;	
						}
					});
				}
				
				// コンソールの大きさを補正・・・
				View consoleRoot = MTFPConsoleView.this.rootView;
				// Finds the same container again and hands its LayoutParams object to the root, so
				// both views share one params instance; the cast needs the container's parent in
				// the layout to be a LinearLayout.
				LinearLayout linearLayoutContainer = (LinearLayout)(consoleRoot.findViewById(findResourceIdByKeyWord(MTFPConsoleView.this.resourcePrefix+"_LinearLayout")));
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)linearLayoutContainer.getLayoutParams();
				consoleRoot.setLayoutParams(params);
			}
		});
	}
	
	// --- Method(Of Base Class) .
	
	@Override
	public void setBackgroundColor(final int color)
	{
		((Activity)(this.context)).runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				// Colours the inflated root rather than this outer view.
				MTFPConsoleView.this.rootView.setBackgroundColor(color);
			}
		});
	}

	// --- Method .
	
	// コンストラクタ・・・
	public MTFPConsoleView(Context context)
	{
		// Inflates no layout and leaves context and every view field null.
		super(context);
	}
	
	// 指定した名前からIDを探索・・・
	public int findResourceIdByKeyWord(final String key)
	{ 
		try 
		{ 
			// R.id fields are static, so the instance given to get is ignored and only the exact
			// field name matters.
			R.id resourceId = new R.id();
			Field resourceField = R.id.class.getField(key);
			return (Integer)resourceField.get(resourceId);
		} 
		catch (SecurityException e) 
		{ 
			e.printStackTrace(); 
		} 
		catch (NoSuchFieldException e) 
		{ 
			e.printStackTrace(); 
		} 
		catch (IllegalArgumentException e) 
		{ 
			e.printStackTrace(); 
		} 
		catch (IllegalAccessException e) 
		{ 
			e.printStackTrace(); 
		}
		// Each caught failure logs a stack trace and falls through to 0.
		return 0;
	}

	// 文字列を取得・・・
	public String getEditText() 
	{
		if (editText!=null)
		{
			return editText.getText().toString();
		}
		// Returns "" when no edit text was found or the layout is not inflated yet.
		return "";
	}
	
	// 名前からレイアウトのIDを探す・・・
	public int getLayoutIdByName(String resourceName)
	{
		try 
		{ 
			R.layout layoutResource = new R.layout();
			Field layoutFile = R.layout.class.getField(resourceName);
			return (Integer) layoutFile.get(layoutResource);
		} 
		catch (SecurityException e) 
		{ 
			e.printStackTrace(); 
		} 
		catch (NoSuchFieldException e) 
		{ 
			e.printStackTrace(); 
		} 
		catch (IllegalArgumentException e) 
		{ 
			e.printStackTrace(); 
		} 
		catch (IllegalAccessException e) 
		{ 
			e.printStackTrace(); 
		}
		// On failure, 0 is what the constructor passes to inflate as the layout id.
		return 0;
	}
	
	// キーボードを閉じる・・・
	public void hideKeyInput() 
	{
		// キーボードを閉じる・・・
		new KeyboardActionThread(-1).start();
	}
	
	// 制限を超えたか・・・
	public boolean isOverLen()
	{
		// Reflects only the latest OK or Done; Cancel leaves it unchanged.
		return overLen;
	}
	
	// コンソール表示時に自動的にキーボードを開く・・・
	public void setAutoOpenKeyboard() 
	{
		// カーソルを当て、キーボードを表示する・・・
		((Activity)(this.context)).runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				// テキストボックスにフォーカスを置く・・・
				editText.requestFocus();
				editText.requestFocusFromTouch();
			}
		});		
	}
	
	// コンソールの高さを設定・・・
	public void setConsoleHeight(final int height) 
	{
		// コンソールの高さを設定・・・
		((Activity)(this.context)).runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				// The edit text's params must be LinearLayout params; the height is in pixels.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)editText.getLayoutParams();
				params.height = height;
				editText.setLayoutParams(params);
			}
		});
	}

	// フルスクリーンに・・・
	public void setFullScreen() 
	{
		// コンソールの大きさを補正・・・
		((Activity)(this.context)).runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)MTFPConsoleView.this.layoutContainer.getLayoutParams();
				params.height = LinearLayout.LayoutParams.MATCH_PARENT;
				params.width  = LinearLayout.LayoutParams.MATCH_PARENT;
				MTFPConsoleView.this.layoutContainer.setLayoutParams(params);
				// Container and root receive the same params object, matching the sharing set up
				// in the constructor.
				MTFPConsoleView.this.rootView.setLayoutParams(params);
			}
		});		
	}
	
	// キーボードの種類を変更・・・
	public void setKeyboardType(final int type) 
	{
		((Activity)(this.context)).runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				// Codes outside 0 to 5 leave TYPE_NULL as the applied input type.
				int editTextType = InputType.TYPE_NULL;
				switch (type)
				{ 
					// 0 re-applies the current input type and so changes nothing.
					case 0:
					{
						// デフォルト
						editTextType = editText.getInputType();
						break;
					}
					case 1:
					{
						// 表示されるパスワード形式の複数行テキスト
						editTextType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
						break;
					}
					case 2:
					{
						// 数字のテンキー
						editTextType = InputType.TYPE_CLASS_NUMBER;
						break;
					}
					case 3:
					{
						// 電話番号のテンキー
						editTextType = InputType.TYPE_CLASS_PHONE;
						break;
					}
					case 4:
					{
						// 小数のテンキー
						editTextType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
						// Example: 4 combines the number class with the decimal flag, permitting a
						// decimal point.
						break;
					}
					case 5:
					{
						// Password
						editTextType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
						break;
					}
				}
				editText.setInputType(editTextType);
			}
		});			
	}
	
	public void setReturnKeyType(final int type) 
	{
		((Activity)(this.context)).runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				// Codes other than 0 and 1 set IME_NULL, and only 1 makes the key reach the Done
				// submit path in the constructor's listener.
				int editActionType = EditorInfo.IME_NULL;

				switch (type)
				{
					case 0:
					{
						// 次へ
						editActionType = EditorInfo.IME_ACTION_NEXT;
						break;
					}
					case 1:
					{
						// 完了
						editActionType = EditorInfo.IME_ACTION_DONE;
						break;
					}

				}
				editText.setImeOptions(editActionType);
			}
		});	
	}
	
	// テキストを設定・・・
	public void setString(final String text)
	{
		((Activity)(this.context)).runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				editText.setText(text);
			}
		});
	}
	
	// 字数制限を設定・・・
	public void setTextLimit(final int limit)
	{
		((Activity)(this.context)).runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				// Written on the UI thread, where the OK and Done checks read it.
				textLimit = limit;
			}
		});
	}
	
	//　サイズを設定・・・
	public void setTextSize(final int size)
	{
		((Activity)(this.context)).runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				// setTextSize(float) interprets size in scaled pixels.
				editText.setTextSize(size);
			}
		});
	}
}
