package mx.syvibex.app.data
