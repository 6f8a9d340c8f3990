The second outpost holds. Our fleet has found the enemy's supply line near the asteroid belt.
