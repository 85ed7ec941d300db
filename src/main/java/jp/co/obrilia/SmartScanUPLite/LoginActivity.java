/*
 * Builds a login screen entirely in code on a white RelativeLayout: an image, a title, user ID and
 * password labels with 8-digit numeric fields, and a login button. Each view gets a numeric id
 * that later views name in BELOW, RIGHT_OF and ALIGN_RIGHT rules. Pressing the button opens
 * SmartScanUP through startActivityForResult.
 */
package jp.co.obrilia.SmartScanUPLite;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

public class LoginActivity  extends Activity implements OnClickListener{
	private TextView lblTitle,lblUser,lblPass;	// ラベル
	public EditText edtUser,edtPass;	// エディット
	private Button btnEnt;								// ボタン
	public ImageView iView;
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
        // タイトルバーを非表示にする
        requestWindowFeature(Window.FEATURE_NO_TITLE);       	
           
		// 画面を組み立てる
		RelativeLayout.LayoutParams param;
		InputFilter[] NumFilter;
		
		RelativeLayout layout = new RelativeLayout(this);	// 画面を組み立てるためのレイアウト
		layout.setBackgroundColor(Color.rgb(255, 255, 255));			// 背景色設定
		// requestWindowFeature above must run before setContentView; Android throws if a feature
		// is requested after content is added.
		setContentView(layout);
                
        // 画像コントロール作成
        iView = new ImageView(this);
        // Added first and without layout params, so it sits at the top-left at its content size,
        // beneath every view added after it.
        layout.addView(iView);
        
		//*****************************************************
		//ラベル　ログイン
		//*****************************************************
		lblTitle = new TextView(this);                           // ラベル作成
		// Id 1 is the anchor that the user label and user field are placed BELOW. The ids must
		// stay distinct or the rules would resolve to the wrong view.
		lblTitle.setId(1);
		lblTitle.setText("ログイン");         // ラベルに表示する文字列
		lblTitle.setTextSize(20);                                 // ラベル文字サイズ
		lblTitle.setTextColor(Color.rgb(0, 0, 0));
		param = createParam(RelativeLayout.LayoutParams.MATCH_PARENT
				, RelativeLayout.LayoutParams.WRAP_CONTENT);		// パラメータ作成
		param.leftMargin = 50;

		layout.addView(lblTitle, param);
		
		//*****************************************************
		//ラベル　ユーザーID
		//*****************************************************
		lblUser = new TextView(this);                           // ラベル作成
		lblUser.setId(2);
		lblUser.setText("ユーザーID");         // ラベルに表示する文字列
		lblUser.setTextSize(20);                                 // ラベル文字サイズ
		lblUser.setTextColor(Color.rgb(0, 0, 0));
		param = createParam(180, RelativeLayout.LayoutParams.WRAP_CONTENT);		// パラメータ作成
        param.topMargin=50;
        // The user label's fixed 180-pixel width sets where the user field starts, since that
        // field is placed RIGHT_OF id 2.
        param.addRule(RelativeLayout.BELOW, 1);
        
		layout.addView(lblUser, param);

		//*****************************************************
		// ユーザーテキストボックス
		//*****************************************************
        NumFilter = new InputFilter[] {
            new InputFilter.LengthFilter(8)   // 入力桁数８桁へ制限する
         };
        // テキストボックスイベント設定
        edtUser = new EditText(this);
        edtUser.setId(3);
        edtUser.setFilters(NumFilter);
        // TYPE_CLASS_NUMBER brings up a numeric keyboard, and the length filter caps the entry at
        // 8 characters.
        edtUser.setInputType(InputType.TYPE_CLASS_NUMBER);
        edtUser.setText("",BufferType.NORMAL);
        // レイアウト設定
        param = createParam(200, RelativeLayout.LayoutParams.WRAP_CONTENT);		// パラメータ作成
        param.topMargin = 35;
        param.addRule(RelativeLayout.BELOW, 1);
        param.addRule(RelativeLayout.RIGHT_OF, 2);
        layout.addView(edtUser, param);    	
		
		//*****************************************************
		//ラベル　パスワード
		//*****************************************************
		lblPass = new TextView(this);                           // ラベル作成
		lblPass.setId(4);
		lblPass.setText("パスワード");         // ラベルに表示する文字列
		lblPass.setTextSize(20);                                 // ラベル文字サイズ
		lblPass.setTextColor(Color.rgb(0, 0, 0));
		param = createParam(180, RelativeLayout.LayoutParams.WRAP_CONTENT);		// パラメータ作成
		param.topMargin = 50;
		param.addRule(RelativeLayout.BELOW, 2);
        
		layout.addView(lblPass, param);	
		
		//*****************************************************
		// パスワードテキストボックス
		//*****************************************************
        NumFilter[0] = new InputFilter.LengthFilter(8);   // 入力桁数８桁へ制限する
        edtPass = new EditText(this);
        edtPass.setId(5);
        edtPass.setFilters(NumFilter);
        edtPass.setInputType(InputType.TYPE_CLASS_NUMBER);
        edtPass.setText("",BufferType.NORMAL);
        // レイアウト設定
        param = createParam(200, RelativeLayout.LayoutParams.WRAP_CONTENT);		// パラメータ作成
        param.topMargin = 15;
        // Placed below the user field (id 3) and right of the password label (id 4).
        param.addRule(RelativeLayout.BELOW, 3);
        param.addRule(RelativeLayout.RIGHT_OF, 4);
        layout.addView(edtPass, param);

        // ログインボタン
        btnEnt = new Button(this);
        btnEnt.setId(6);
        btnEnt.setText("ログイン");
        btnEnt.setOnClickListener(this);
        param = createParam(300, RelativeLayout.LayoutParams.WRAP_CONTENT);		// パラメータ作成
        param.topMargin = 25;
        param.addRule(RelativeLayout.BELOW, 4);
        // Right edge aligned with the password field (id 5).
        param.addRule(RelativeLayout.ALIGN_RIGHT, 5);
        layout.addView(btnEnt, param);
                
	}
	
	private RelativeLayout.LayoutParams createParam(int width, int height) {
		return new RelativeLayout.LayoutParams(width, height);		// パラメータ作成
	}
	
	// ボタンクリック
	@Override
	public void onClick(View v) {
		if (v == btnEnt) {
				// The intent carries no extras; request code 0 identifies this call if a result
				// comes back.
				Intent mainIntent = new Intent(LoginActivity.this, SmartScanUP.class);
				startActivityForResult(mainIntent, 0);
		}
	}		
}
