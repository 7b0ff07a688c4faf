package co.torritro.kosher

import androidx.appcompat.app.AppCompatActivity

class PairingActivity : AppCompatActivity()
