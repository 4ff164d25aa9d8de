/*
 * Runs the app's entry screen. It loads shared sounds and a text width limit into Public, then
 * picks a screen from the Firebase user and the stored settings: the phone sign-in layout, the
 * registration layout, or a direct jump to MainActivity. After phone sign-in succeeds,
 * onActivityResult creates the local Settings and chats tables and stores the phone number. A
 * picked profile image is compressed, uploaded to Firebase Storage, and its download URL is kept
 * for registration. Registering writes the user's node under Users/<number>, persists the settings
 * through updateUserSettings and then calls userLoggedIn, which sets up notifications and opens
 * MainActivity.
 */
package com.garvalor.ticketchanger

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.app.Activity
import android.view.View
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.features.ImagePickerSavePath
import com.esafirm.imagepicker.features.ReturnMode
import com.esafirm.imagepicker.model.Image
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.ErrorCodes
import com.firebase.ui.auth.IdpResponse
import com.google.android.gms.flags.impl.SharedPreferencesFactory
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.garvalor.ticketchanger.classes.ImageUtils
import com.garvalor.ticketchanger.classes.Public
import kotlinx.android.synthetic.main.activity_login.*

import java.io.File
import java.util.Arrays
import java.util.UUID

class Login : AppCompatActivity() {

    private var database: FirebaseDatabase = FirebaseDatabase.getInstance()
    /**
     * Root reference of the Realtime Database; every write in this screen goes below its "Users"
     * child.
     */
    var myRef:DatabaseReference = database.reference
    private lateinit var mAuth: FirebaseAuth

    /**
     * Request code that lets onActivityResult tell the sign-in result apart from the image picker
     * result.
     */
    val RC_SIGN_IN = 100

    private lateinit var storageRefrence: StorageReference
    /**
     * Holds the download URL of the uploaded profile image. It stays empty until an upload
     * succeeds, so registering without a picture writes an empty string to ImgUrl.
     */
    var imageUri: String =""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        Public.incomingMessageSound = MediaPlayer.create(this,R.raw.ping)
        Public.removedTicketSound = MediaPlayer.create(this,R.raw.peep)
        Public.newTicketSound = MediaPlayer.create(this,R.raw.won)
        Public.groupMsgSound = MediaPlayer.create(this,R.raw.group_chat_peep)

        Public.getGlobalTimeStamp(this)

        val display = windowManager.defaultDisplay

        val width =  display.width

        // Width limit for text content is the screen width in pixels minus 130, so a
        // 1080-pixel-wide display gives 950.
        Public.textViewContentMaxWidth=width-130

        mAuth=FirebaseAuth.getInstance()
        storageRefrence = FirebaseStorage.getInstance().reference
        // A signed-in user skips to MainActivity only when the loaded settings are registered and
        // have both a number and a name. Any other signed-in state shows registration, and a
        // signed-out user sees the welcome layout.
        if (mAuth.currentUser!=null){
            Public.loadSettingQuerry(this)
            if (Public.userSettings._registered){
                if (Public.userSettings._number != ""){
                    if (Public.userSettings._name == ""){
                        registerLayout.visibility=View.VISIBLE
                    }else{
                        userLoggedIn()
                        Public.getGlobalTimeStamp(this)
                    }
                }else{
                    registerLayout.visibility=View.VISIBLE
                }
            }else{
                registerLayout.visibility=View.VISIBLE
            }
        }else{
            welcomeLayout.visibility=View.VISIBLE
        }

        // Phone number is the only sign-in provider offered; the result comes back through
        // onActivityResult with RC_SIGN_IN.
        agreeContinueBtn.setOnClickListener {
            // Sign in with the phone number provider
            startActivityForResult(
                AuthUI.getInstance().createSignInIntentBuilder()
                    .setAvailableProviders(Arrays.asList(AuthUI.IdpConfig.PhoneBuilder().build()))
                    .build(),
                RC_SIGN_IN)
        }

        userNameTxt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int,
                                           count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int,
                                       before: Int, count: Int) {
                // The register button appears only once the name has at least three characters:
                // "Al" keeps it hidden and "Ali" shows it. The visibility checks skip setting a
                // value that is already in place.
                if (s!!.length>=3){
                    if (registerBtn.visibility!=View.VISIBLE){
                        registerBtn.visibility=View.VISIBLE
                    }
                }else if (s.length<3){
                    if (registerBtn.visibility!=View.GONE){
                        registerBtn.visibility=View.GONE
                    }
                }
            }
        })

        profileImg.setOnClickListener {

            // At most one image can be picked; the selection returns through onActivityResult with
            // ImagePicker.RC_IMAGE_PICKER.
            ImagePicker.ImagePickerWithActivity (this)
                .setReturnMode (ReturnMode.NONE)
                .setImageTitle ("Tap to select")
                .setArrowColor (Color.BLACK)
                .setLimit(1)
                .setFolderMode(true)
                .setFolderTitle ("Albums")
                .setSavePath (ImagePickerSavePath("Camera"))
                .setTheme(R.style.dialog)
                .start()
        }

        registerBtn.setOnClickListener {
            // Registration needs a non-empty name and a stored number; if either is missing, the
            // click does nothing.
            if (userNameTxt.text.toString()!=""){
                if (Public.userSettings._number !=""){
                    myRef.child("Users").child(Public.userSettings._number).child("Name").setValue(userNameTxt.text.toString())
                    myRef.child("Users").child(Public.userSettings._number).child("Messages").setValue("")
                    myRef.child("Users").child(Public.userSettings._number).child("ImgUrl").setValue(imageUri)
                    // Timer stores the device time corrected by Public.timeStampOffset, in
                    // milliseconds.
                    myRef.child("Users").child(Public.userSettings._number).child("Timer").setValue(System.currentTimeMillis()+Public.timeStampOffset)
                    Public.userSettings.setName(userNameTxt.text.toString())
                    Public.userSettings._registered=true
                    // Local settings are persisted before leaving, so the next launch takes the
                    // direct path to MainActivity.
                    updateUserSettings(this)
                    userLoggedIn()
                }
            }
        }
    }

    override fun onActivityResult (requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)
        // A result without data is ignored for both requests, so a sign-in that returns no intent
        // shows no toast.
        if (data != null)
        {
            if (requestCode == RC_SIGN_IN)
            {
                val response = IdpResponse.fromResultIntent(data)

                // Successfully signed in
                if (resultCode == Activity.RESULT_OK) {

                    val currentUser = mAuth.currentUser
                    val userNumber = "${currentUser!!.phoneNumber}"

                    // The first character of the phone number is dropped, so "+15551234567" is
                    // stored as "15551234567".
                    val phoneNumber = userNumber.substring(1)

                    welcomeLayout.visibility = View.GONE
                    registerLayout.visibility = View.VISIBLE
                    val dbManager = DbManager(this)

                    // Creates the settings table and inserts row ID 1 with registered set to 0.
                    // updateUserSettings later updates the row with ID=1, so that row must exist
                    // first.
                    dbManager.sqlDB!!.execSQL(dbManager.settingsTable)

                    val values = ContentValues()
                    values.put("ID", 1)
                    values.put("registered", 0)
                    dbManager.sqlDB!!.insert("Settings", "", values)

                    dbManager.sqlDB!!.execSQL(dbManager.chatsTable)
                    dbManager.Close()

                    // The same number is kept in memory, written to the Settings row and saved to
                    // shared preferences under "UserNumber".
                    Public.userSettings.setNumber(phoneNumber)
                    updateUserSettings(this)
                    SharedPreferencesFactory.getSharedPreferences(this).edit().putString("UserNumber",phoneNumber).apply()

                    return
                }

                // Sign in failed
                if (response == null)
                {
                    // User pressed back button
                    showToast("sign_in_cancelled")
                    return
                }

                if (response.errorCode == ErrorCodes.NO_NETWORK)
                {
                    showToast("No Network")
                    return
                }

                if (response.errorCode == ErrorCodes.UNKNOWN_ERROR)
                {
                    showToast("unknown_error")
                    return
                }
                showToast("unknown_sign_in_response")
            }else if (resultCode == RESULT_OK && requestCode== ImagePicker.RC_IMAGE_PICKER){
                val images: List<Image> = data.getParcelableArrayListExtra("selectedImages")

                // Only the first image is used, which matches the picker limit of one.
                val imagePath = images[0].path

                // The compressed copy's local path goes into the local settings, while the remote
                // download URL goes to imageUri for the database.
                val finalPath = ImageUtils.compressImage(this, imagePath,"full")

                // A random UUID name keeps each upload from overwriting another user's image.
                val imageRef = storageRefrence.child("users_image/" + UUID.randomUUID().toString())
                val progressBar = ProgressDialog(this)
                progressBar.isIndeterminate = false
                progressBar.setCancelable(false)
                progressBar.setTitle("Uploading...")
                progressBar.show()

                val uploadTask = imageRef.putFile(Uri.fromFile(File(finalPath)))

                uploadTask.addOnSuccessListener { taskSnapshot ->
                    progressBar.dismiss()
                    Toast.makeText(this@Login, "File Uploaded", Toast.LENGTH_SHORT).show()
                    // Keeps the download URL as text, ready to be written to ImgUrl when the
                    // register button is pressed.
                    imageUri = "${ taskSnapshot.downloadUrl}"
                    Public.userSettings.setImageUri(finalPath)
                    updateUserSettings(this)
                    // Glide loads the local compressed file with disk caching off, cropped to a
                    // circle.
                    Glide.with(this)
                        .load(finalPath)
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                        .apply(RequestOptions.circleCropTransform())
                        .into(profileImg)
                }
                .addOnFailureListener { exception ->
                    progressBar.dismiss()
                    Toast.makeText(this@Login, "File Uploading Failed", Toast.LENGTH_SHORT).show()
                }
                .addOnProgressListener { taskSnapshot ->
                    val progress = 100.0 * taskSnapshot.bytesTransferred / taskSnapshot.totalByteCount
                    // Percentage is bytes sent over total bytes, so 512 of 2048 gives 25.0 and
                    // shows "Uploaded 25%...". A zero total gives NaN, which toInt turns into 0.
                    progressBar.setMessage("Uploaded "+progress.toInt()+"%...")
                }
            }
        }
    }

    /**
     * On Android O and later, userLoggedIn registers a high-importance channel before keeping the
     * NotificationManager in Public. The channel ID is the resource's integer id turned into text,
     * so notifications posted to this channel must use that same text.
     */
    fun userLoggedIn(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            val name = getString(R.string.app_name)
            val descriptionText = getString(R.string.foreground)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(R.string.CHANNEL_ID.toString(), name, importance)
            mChannel.description = descriptionText
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            Public.notificationManager = getSystemService(NotificationManager::class.java)
            Public.notificationManager!!.createNotificationChannel(mChannel)
        }else{
            Public.notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
        val i = Intent(this, MainActivity::class.java)
        val currentUser = mAuth.currentUser
        if (currentUser!!.phoneNumber.isNullOrEmpty()){
            Public.userSettings.setNumber(currentUser.email!!.split("@")[0])
        }else{
            Public.userSettings.setNumber(currentUser.phoneNumber!!.substring(1))
        }
        // Clears this user's Compatibility child before MainActivity starts.
        myRef.child("Users").child(Public.userSettings._number).child("Compatibility").removeValue()
        startActivity(i)
    }

    private fun showToast(caption:String){
        Toast.makeText(this,caption,Toast.LENGTH_LONG).show()
    }

    // Back navigation is disabled on this screen
    override fun onBackPressed() {

    }

    companion object {

        /**
         * Copies all four fields of Public.userSettings into the Settings row with ID 1. That row
         * only exists after the sign-in path has inserted it, so calling this before then updates
         * nothing.
         */
        fun updateUserSettings(context: Context) {
            val manager = DbManager.dbManager(context)
            val selectionArgs = arrayOf("1")
            val values = ContentValues()
            values.put("registered",Public.userSettings._registered)
            values.put("number",Public.userSettings._number)
            values.put("name", Public.userSettings._name)
            values.put("imageUri",Public.userSettings._imageUri)
            manager.Update("Settings",values,"ID=?",selectionArgs)
            manager.Close()
        }
    }
}
