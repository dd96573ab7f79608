package br.com.pritevo.assistente

import android.widget.EditText

private class ContactCardAction(private val box: MainActivity.ContactBox, private val tf: EditText) : () -> Unit { override fun invoke() { box.add(tf.text.toString()); tf.setText("") } }
