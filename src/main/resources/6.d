The attack is over and the base is safe. The enemy now moves against our second outpost.
