// The e-mail page needs no script of its own.
