/*
 * Shows the about screen: the version line is built from the app name and the version name of the
 * installed package, and tapping the licenses row opens OpenSourceLicensesActivity. The version is
 * read from the package manager on each create, so it always matches the installed build.
 */
package app.le.calbelio.ui

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.calbelio.R

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        findViewById<TextView>(R.id.about_version).text =
            getString(R.string.about_version, getString(R.string.app_name), versionName)
        findViewById<TextView>(R.id.open_source_licenses).setOnClickListener {
            startActivity(Intent(this, OpenSourceLicensesActivity::class.java))
        }
    }
}
