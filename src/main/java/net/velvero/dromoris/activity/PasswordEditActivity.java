/*
 * A screen for setting, changing or removing the app password, with an optional secret question
 * and answer. onChangePassword encrypts the question with a Crypto keyed on the package name and
 * the password with a Crypto keyed on the answer. If the entered password differs from the current
 * Crypto's password, it calls setPassword, after a confirmation dialog unless that preference is
 * off. Otherwise it only stores the question and answer properties. setPassword either handles the
 * RESET_HACK prefix itself or starts EncryptionService, and onServiceFinished closes the screen.
 * Lifecycle calls go to ActivityDeligate.
 */
package net.velvero.dromoris.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import net.velvero.crypto.Crypto;
import net.velvero.dromoris.App;
import net.velvero.dromoris.R;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.service.EncryptionService;
import net.velvero.dromoris.service.EncryptionServiceCallback;
import net.velvero.util.Util;

public class PasswordEditActivity extends Activity 
implements EncryptionServiceCallback.ServiceEventHandler { 

   /**
    * A password that begins with this prefix skips the encryption service. Text after the prefix
    * becomes the new password, and an empty remainder removes protection.
    */
   protected static final String RESET_HACK = "memoires://password?";
   /**
    * Created together with the activity. Service callbacks post finish() through it rather than
    * calling it directly.
    */
   private Handler mHandler = new Handler();

   private ActivityDeligate deligate;
   /**
    * Creates the delegate lazily. onResume reads the field directly, so it relies on onCreate
    * having already created it.
    */
   private ActivityDeligate deligate() {
      if ( deligate == null ) deligate = new ActivityDeligate( this );
      return deligate;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView( R.layout.edit_password );

      // The layout is already set, but when the delegate refuses, none of the listeners below are
      // attached.
      if ( !deligate().onCreate( savedInstanceState ) ) return;

      final EditText text = (EditText)findViewById( R.id.txt_password );
      final EditText question = (EditText) findViewById( R.id.secretQuestion );
      final EditText answer = (EditText) findViewById( R.id.secretAnswer );
      final View selector = findViewById( R.id.btn_open_questions_list );
      text.addTextChangedListener( new TextWatcher(){
         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }
         public void beforeTextChanged(
               CharSequence s, int start, int count, int after){}
         // The question, answer and selector are enabled only while the password is non-empty. The
         // state is rewritten only below two characters, which covers the 0↔1 transitions: typing
         // "ab" enables them at "a" and skips "ab", and deleting back to "" disables them.
         public void afterTextChanged(Editable s) { 
            String strValue = text.getText().toString();
            int length = Util.length( strValue );
            boolean enabled = length > 0;
            if ( length < 2 ) { 
               question.setEnabled(enabled);
               answer.setEnabled(enabled);
               selector.setEnabled(enabled);
            }
         }
      });

      InputMethodManager imm = (InputMethodManager)getSystemService(
            Context.INPUT_METHOD_SERVICE);
      // Hides any soft keyboard on entry. Focusing the checkbox next keeps the password field from
      // taking focus.
      imm.hideSoftInputFromWindow( text.getWindowToken(), 0);               

      CheckBox box = (CheckBox) findViewById( R.id.chk_password_visible );
      box.requestFocus();
      box.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener(){
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checked sets only the visible-password variation bits. Unchecked restores the text
            // class with the masked-password variation.
            if ( isChecked ) {
               text.setInputType( 
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD );
            } 
            else {
               text.setInputType( 
                     InputType.TYPE_CLASS_TEXT 
                   | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
         }});           

   }
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if ( deligate().onActivityResult( requestCode, resultCode, data ) ) return;
   }

   private AlertDialog dlg;
   @Override
   protected void onPause() {
      // Dismisses the question list from onShowQuestions so it does not outlive the paused window.
      if ( dlg != null ) { dlg.dismiss(); dlg = null; }
      super.onPause();
      deligate().onPause();
   }

   @Override
   protected void onResume() {
      super.onResume();
      // When launched from the encryption-memo notification (extra "notification" equal to that
      // string id), the screen closes at once as cancelled.
      if ( getIntent().getIntExtra( 
            "notification", -1 ) == R.string.msg_encryption_memo ) {
         setResult( RESULT_CANCELED );
         finish();
      } 
      else {
         // When the delegate rejects the resume, the screen closes cancelled.
         if ( !deligate.onResume() ) {
            finish();
            setResult( RESULT_CANCELED );
         } 
         else { 
            DataStoreManager.instance.isSecured( getApplicationContext() );
         }
      }
   }
   
   @Override 
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      deligate().onSaveInstanceState( outState );
   }

   @Override 
   protected void onRestoreInstanceState(Bundle inState) {
      super.onRestoreInstanceState(inState);
      deligate().onRestoreInstanceState( inState );
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      deligate().onDestroy();
   }

   /**
    * Reads the three fields and derives the encrypted question and secret before deciding whether
    * this is a real password change.
    */
   public void onChangePassword( View view ) {
      final EditText editText = (EditText)findViewById( R.id.txt_password );
      final EditText editQ = (EditText)findViewById( R.id.secretQuestion );
      final EditText editA = (EditText)findViewById( R.id.secretAnswer );

      final String password = editText.getText().toString();
      final String secretQuestion;
      final String secret;
      try {
         // The question's key is the package name, so it can be decrypted without knowing the
         // password. An empty question is stored as null.
         Crypto questionCrypto = new Crypto( getApplication().getPackageName() );
         String q = editQ.getText().toString();
         secretQuestion = TextUtils.isEmpty( q ) ? null : questionCrypto.encrypt( q );
         String a = editA.getText().toString();
         // A question without an answer is rejected with a toast and nothing is saved. An answer
         // without a question is accepted.
         if ( TextUtils.isEmpty( a ) && secretQuestion != null ) { 
            Util.toast( this, R.string.no_secret_answer );
            return; 
         }
         // The answer is the key that encrypts the password, so the password can be recovered from
         // the answer. Without an answer no encrypted password is stored.
         Crypto answerCrypto = new Crypto( a );
         // With an empty password or an empty answer, the secret is null.
         secret = TextUtils.isEmpty( password ) || TextUtils.isEmpty( a ) 
                     ? null
                     : answerCrypto.encrypt( password );
      } 
      catch ( Exception ex ) {
         // Any encryption failure escapes as an unchecked exception rather than being reported to
         // the user.
         throw new RuntimeException( ex );
      }

      Crypto crypto = App.getCrypto();
      // It counts as a change when no Crypto is loaded or the entered text differs from its
      // password. Example: current "abc", entered "abc" goes to the unchanged branch, which
      // returns RESULT_CANCELED.
      if ( crypto == null 
         || !TextUtils.equals( crypto.getPassword(), password ) 
      ) {
         // Reset-prefixed input gets its own warning text.
         int msg = password.startsWith( RESET_HACK ) 
            ? R.string.ext_notification_password_reset_text
            : R.string.ext_notification_text;

         SharedPreferences pref = 
            PreferenceManager.getDefaultSharedPreferences( this );
         // Confirmation defaults to on when the preference was never set. Cancel only closes the
         // dialog, leaving the screen open.
         boolean confirm = pref.getBoolean( 
               getString(R.string.key_confirmation_password), true );
         if ( confirm ) { 
            new AlertDialog.Builder( this )
               .setMessage( msg )
               .setPositiveButton( R.string.txt_continue, 
                     new DialogInterface.OnClickListener(){
                  public void onClick(DialogInterface dialog, int witch) {
                     setPassword( password, secretQuestion, secret );
                     dialog.dismiss();
                  }  
               })
               .setNegativeButton( android.R.string.cancel, 
                     new DialogInterface.OnClickListener(){
                  public void onClick(DialogInterface dialog, int witch) {
                     dialog.dismiss();
                  }  
               })
               .setTitle( R.string.txt_password )
               .setIcon( android.R.drawable.ic_dialog_alert )
               .show()
               ;
         }
         else {
            setPassword( password, secretQuestion, secret );
         }
      } 
      else { // unchanged password
         // Unchanged password: only the question and secret properties are rewritten. A failure is
         // logged, and the screen still closes.
         try { 
            DataStoreManager.instance.setProperty( getApplicationContext(), 
                  "net.velvero.dromoris.token", secretQuestion );
            DataStoreManager.instance.setProperty( getApplicationContext(), 
                  "net.velvero.dromoris.crc", secret );            
         }
         catch( Exception ex ) {
            Util.error( "Error setting -token-", ex );
         }
         setResult( RESULT_CANCELED );
         finish();
      }
   }

   /**
    * Applies a password change. Only the prefix path finishes here. A normal change waits for
    * onServiceFinished.
    */
   private void setPassword( String password, String secretQuestion, String secret ) {
      Crypto crypto = App.getCrypto();
      SharedPreferences preferences = 
         PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );

      if ( password.startsWith( RESET_HACK ) ) {
         final String dap = password.replace( RESET_HACK, "" );
         if ( TextUtils.isEmpty( dap ) ) {
            // Empty remainder: clears the signature, marks the store unsecured and removes the
            // question and secret.
            preferences.edit()
            .putString( 
               getString( R.string.key_signature ) , null )
			   	.commit();

            DataStoreManager.instance.unsecure( getApplicationContext() );
            DataStoreManager.instance.setProperty( getApplicationContext(), 
                  "net.velvero.dromoris.token", null );
            DataStoreManager.instance.setProperty( getApplicationContext(), 
                  "net.velvero.dromoris.crc", null );
         }
		 	else {
            // Stores a hash of the remainder as the signature, secures the store and saves the
            // question and secret.
            preferences.edit()
            .putString( 
               getString( R.string.key_signature ), 
               Crypto.makeHash( dap ) )
            .commit();

            DataStoreManager.instance.secure( getApplicationContext() );
            DataStoreManager.instance.setProperty( getApplicationContext(), 
                  "net.velvero.dromoris.token", secretQuestion );
            DataStoreManager.instance.setProperty( getApplicationContext(), 
                  "net.velvero.dromoris.crc", secret );            
		   }
		 	setResult( RESULT_OK );
		 	finish();
	   }
	   else {
	      // check whether current password is backed up before current
	      // password is changed
	      boolean backup = preferences.getBoolean( 
	            getString(R.string.key_backup_on_password_change), true );
	      if ( backup ) {
	         Util.debug( "Password change is requested" );
	         Intent backupIntent = new Intent( this, EncryptionService.class );
	         backupIntent.setAction( "net.velvero.dromoris.Encoder.BACKUP" );
	         startService( backupIntent );
	      }

	      Intent intent = 
	         new Intent( getApplicationContext(), EncryptionService.class );
	      // The intent carries no action. The new password travels under the keys a, b and c
	      // together with the encrypted question and secret.
	      String encPassword = crypto.encrypt( password ); // uses old password
	      intent.putExtra( "net.velvero.dromoris.a", encPassword );
	      intent.putExtra( "net.velvero.dromoris.b", secretQuestion );        
	      intent.putExtra( "net.velvero.dromoris.c", secret );        
	      startService(intent);
	   }
   }

   public void onCancel( View view ) {
      setResult( RESULT_CANCELED );
      finish();
   }

   public void onShowHelp( View view ) {
      // Opens the help address held in a string resource. The button id serves as the request
      // code, and the result goes through onActivityResult to the delegate.
      Intent intent = new Intent( 
            Intent.ACTION_VIEW, 
            Uri.parse( getString( R.string.password_recovery_help ) ) );
      startActivityForResult( intent, R.id.btn_open_help );
   }

   public void onShowQuestions( View view ) {
      AlertDialog.Builder builder = new AlertDialog.Builder( this );
      // Builds a pick list from the questions array. Choosing one fills the question field, and
      // the user can still edit it.
      final String[] questions = getResources().getStringArray( R.array.questions );
      ArrayAdapter<String> adapter = 
         new ArrayAdapter<String>( this, R.layout.simple_dropdown_line, questions );

      // Kept in dlg so onPause can dismiss it.
      dlg = 
      builder.setAdapter( adapter, 
            new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            // Ignores positions outside the array.
            if ( 0 <= which && which < questions.length ) {
			   		((EditText)findViewById( R.id.secretQuestion )).setText( 
			      		questions[which]);
            }
         }})
         .create();   
      dlg.show();
   }

   /**
    * No action is needed when the service starts.
    */
   public void onServiceStarted( 
         Context context, Intent intent ) {
      // NOOP
   }

   /**
    * Progress is not shown on this screen.
    */
   public void onServiceProgress(Context context, Intent intent) {
      // NOOP
   }

   /**
    * Reads both the action and the EXTRA_INTENT extra, so it expects the finished intent to carry
    * extras.
    */
   public void onServiceFinished( 
		 	Context context, Intent intent ) {
      Util.debug("SERVICE_FINISHED detected: %s -> %s", 
        		 intent.getAction(), 
        		 intent.getExtras().getString( Intent.EXTRA_INTENT ) );
      // When nobody is logged in, any finished command closes the screen with RESULT_OK.
      if ( !deligate().getApplication().isLoggedIn() 
      ) { 
         setResult( RESULT_OK ); 
         mHandler.post( new Runnable(){
            public void run() { finish(); }
         });
      }
      else {
         final String 
         actCommand = intent.getAction(), 
         inCommand = intent.getExtras().getString( Intent.EXTRA_INTENT );

         // While logged in, only an intent whose action and EXTRA_INTENT both name ENCODE closes
         // the screen, without setting a result. Other commands such as BACKUP leave it open.
         if ( TextUtils.equals( "net.velvero.dromoris.Encoder.ENCODE", actCommand ) 
            && TextUtils.equals( "net.velvero.dromoris.Encoder.ENCODE", inCommand ) 
         ) {
            mHandler.post( new Runnable(){
               public void run() { finish(); }
            });
         }
      }
   }

}
