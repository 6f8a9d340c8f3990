The convoys are broken. Only the enemy's home fleet is left.
