The home fleet attacks with its battleships. This is the final battle, commander.
